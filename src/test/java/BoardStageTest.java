/*
 * The board stages' results on a real Field: mode 0 is won at the target score and lost at the
 * limit of pieces without a clear, mode 1 is lost when its time runs out, a top-out loses, and
 * ChainStage's gauge fills from the markers row clears take away. Then every chapter file holds
 * 10 levels that fit their modes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;

public class BoardStageTest
{
	/**
	 * A new Field is made before each test, so no board, score or counter carries over between
	 * tests.
	 */
	private Field field;

	@Before
	public void boot() throws Exception
	{
		// Boots the MIDlet, once per test run, before the Field is made.
		Emu.start();
		field = new Field();
	}

	/* a level record: limit, thresholds { 900, 550 }, no special blocks, the given rows */
	private static byte[] record( int mode, int target, int goal, int limit, byte[] rows )
	{
		// Record layout: mode byte, mode + 1, 21 ints written low byte first, the row count, then
		// the cells; 900 becomes 0x84, 0x03, 0, 0.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( mode );
		out.write( mode + 1 );
		int[] ints = new int[ 21 ];
		ints[ 0 ] = target;
		ints[ 1 ] = goal;
		ints[ 2 ] = limit;
		ints[ 5 ] = 900;
		ints[ 6 ] = 550;
		for ( int i = 0; i < ints.length; ++ i )
			for ( int b = 0; b < 32; b += 8 )
				out.write( ints[ i ] >> b );
		// Ten cells per row, so a 20-byte rows array gives a count of 2.
		out.write( rows.length / 10 );
		out.write( rows, 0, rows.length );
		return out.toByteArray();
	}

	/* runs the board without input until the stage ends */
	private static void play( BoardStage stage )
	{
		// Capped at 20000 updates of 250 each, so a stage that never ends fails the assert below
		// instead of hanging the run.
		for ( int i = 0; i < 20000 && !stage.isFinished(); ++ i )
		{
			stage.field.update( 250 );
			stage.tick();
		}
		assertTrue( stage.isFinished() );
	}

	@Test
	public void modeZeroIsWonAtTheTarget()
	{
		BoardStage stage = BoardStage.create( field, record( 0, 500, 0, 5, new byte[ 0 ] ) );
		stage.restart();
		// 600 passes the target of 500 and lies between the record's thresholds 550 and 900.
		field.setNormalScore( 600 );
		stage.tick();
		assertTrue( stage.isFinished() && stage.isWon() );
		assertEquals( 2, stage.getRating() );
	}

	@Test
	public void modeZeroFailsAtTheStuckLimit()
	{
		// With no input, each piece lands without clearing a row; the limit of 3 must end the
		// stage before the stack reaches the top.
		BoardStage stage = BoardStage.create( field, record( 0, 500, 0, 3, new byte[ 0 ] ) );
		stage.restart();
		play( stage );
		assertFalse( stage.isWon() );
		assertEquals( 3, field.getStuckCount() );
		assertFalse( field.isFinished() );
	}

	@Test
	public void modeOneFailsWhenTimeRunsOut()
	{
		BoardStage stage = BoardStage.create( field, record( 1, 500, 60, 90, new byte[ 0 ] ) );
		stage.restart();
		// 90000 elapsed ticks against the limit of 90 leave no time.
		field.setElapsedTicks( 90000 );
		assertEquals( 0, stage.getTimeLeft() );
		stage.tick();
		assertTrue( stage.isFinished() );
		assertFalse( stage.isWon() );
	}

	@Test
	public void topOutFails()
	{
		// The limit of 100000 keeps time from running out first, so the undriven pieces stack
		// until they top out.
		BoardStage stage = BoardStage.create( field, record( 1, 500, 0, 100000, new byte[ 0 ] ) );
		stage.restart();
		play( stage );
		assertTrue( field.isFinished() );
		assertFalse( stage.isWon() );
	}

	@Test
	public void freshEndlessGameStoresAnEmptyBoard()
	{
		// A filled cell that a fresh endless game must wipe, both on the field and in the stored
		// board.
		field.setCellAt( 5, ( byte ) 3 );
		BoardStage stage = BoardStage.create( field );
		stage.enter( true );
		assertEquals( 0, field.getBoard()[ 5 ] );
		assertEquals( 0, StatisticsStore.getBoard()[ 5 ] );
		assertEquals( 4, stage.getMode() );
		assertNull( stage.getEffectTypes() );
	}

	@Test
	public void chainStageWinsWhenClearedMarkersReachTheGoal()
	{
		// Two rows of markers (44): cells 0 and 5 of row 0, and cell 5 of row 1; the goal is 3.
		byte[] rows = new byte[ 20 ];
		rows[ 0 ] = 44;
		rows[ 5 ] = 44;
		rows[ 15 ] = 44;
		BoardStage stage = BoardStage.create( field, record( 3, 0, 3, 50, rows ) );
		assertTrue( stage instanceof ChainStage );
		stage.restart();

		// both markers of row 0 go; the one above moves down (its old cell is then unknown)
		field.clearRow( 0 );
		stage.tick();
		assertEquals( 2, stage.getProgress() );
		assertFalse( stage.isFinished() );

		// The marker that moved down into row 0 is cleared now, bringing the count to 3.
		field.clearRow( 0 );
		stage.tick();
		assertEquals( 3, stage.getProgress() );
		assertTrue( stage.isWon() );
	}

	@Test
	public void everyChapterHoldsTenLevelsThatFitTheirModes() throws Exception
	{
		// Each entry is a level number (chapter * 10 + index) followed by effect types that level
		// must list, looked up in group type / 4.
		int[][] hints = { { 2, 0, 4 }, { 12, 1 }, { 13, 7 }, { 20, 3 }, { 21, 5 }, { 30, 2 }, { 31, 6 } };
		for ( int chapter = 0; chapter < 7; ++ chapter )
		{
			// Chapter files are the resources named 82 to 88.
			InputStream in = BoardStageTest.class.getResourceAsStream( "/" + ( 82 + chapter ) );
			byte[] file = new byte[ 4096 ];
			int length = new DataInputStream( in ).read( file );
			ResourceReader r = new ResourceReader( 0 );
			r.data = file;
			r.length = length;
			// Skips the file's leading byte before the level records.
			r.readByte();
			for ( int i = 0; i < 10; ++ i )
			{
				// Each level is an int length followed by that many bytes.
				byte[] level = new byte[ r.readInt() ];
				r.readBytesInto( level, 0, level.length );
				BoardStage stage = BoardStage.create( field, level );
				int mines = 0, markers = 0;
				// Scans all 400 cells of the layout.
				for ( int c = 0; c < 400; ++ c )
				{
					mines += stage.layout[ c ] == 33 ? 1 : 0;
					markers += stage.layout[ c ] == 44 ? 1 : 0;
				}
				int mode = stage.getMode();
				assertTrue( mode >= 0 && mode <= 3 && stage.getLimits()[ 0 ] > 0 );
				// Mode 2 levels hold exactly 3 mines (33); other modes hold none.
				assertEquals( mode == 2 ? 3 : 0, mines );
				assertTrue( mode == 3 ? markers >= stage.getGoal() && stage.getGoal() > 0 : markers == 0 );

				int[][] types = stage.getEffectTypes();
				for ( int h = 0; h < hints.length; ++ h )
					for ( int t = 1; hints[ h ][ 0 ] == chapter * 10 + i && t < hints[ h ].length; ++ t )
						assertTrue( contains( types[ hints[ h ][ t ] / 4 ], hints[ h ][ t ] ) );
			}
			// After ten levels the reader must sit at the end of the data read, so a file holds
			// exactly ten.
			assertEquals( length, r.position );
		}
	}

	private static boolean contains( int[] a, int v )
	{
		for ( int i = 0; i < a.length; ++ i )
			if ( a[ i ] == v ) return true;
		return false;
	}
}
