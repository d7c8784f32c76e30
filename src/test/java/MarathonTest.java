/*
 * The marathon as a player meets it: a game started at a chosen level, a piece moved and dropped
 * into a row that clears and scores, a four that empties the board and reaches the next level,
 * quitting to the menu and continuing the same game, a top-out that ends on the game-over screen,
 * and a replay from there after going back on the unlock notice. The tests run in name order on
 * one booted MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MarathonTest
{
	private static Field field;

	@BeforeClass
	public static void toTheMenu() throws Exception
	{
		Emu.toMainMenu();
		StatisticsStore.setTutorialPending( false );
		field = ( Field ) Emu.get( "boardView" );
	}

	/* moves the menu cursor onto the entry with this string id and chooses it */
	private static void choose( int entry ) throws Exception
	{
		for ( int i = 0; i < 8 && ( ( ( int[] ) Emu.get( "menuEntries" ) )[ ( ( Integer ) Emu.get( "cursorIndex" ) ).intValue() ] & 0xfffffff ) != entry; ++ i )
			Emu.press( -2 );
		Emu.press( -5 );
	}

	/* waits out the countdown until a piece falls */
	private static void waitForPiece() throws Exception
	{
		long end = System.currentTimeMillis() + 8000;
		while ( ( field.isCountingDown() || field.getCurrentPiece().isEmpty() ) && System.currentTimeMillis() < end )
			Thread.sleep( 20 );
		assertFalse( field.getCurrentPiece().isEmpty() );
	}

	/* fills a row but for the columns under the piece's lowest cells */
	private static void fillUnder( int row )
	{
		Tilemap p = field.getCurrentPiece();
		for ( int c = 0; c < 10; ++ c )
			field.setCellAt( row * 10 + c, ( byte ) 1 );
		for ( int i = 0; i < 4; ++ i )
			if ( p.getY( i ) == p.getMinY() )
				field.setCellAt( row * 10 + field.getPieceX() + p.getX( i ), ( byte ) 0 );
	}

	@Test
	public void a_aPieceMovesAndDropsIntoARowThatClearsAndScores() throws Exception
	{
		choose( 59 );
		assertTrue( "start level", Emu.waitFor( 26, 5000 ) );
		Emu.press( -4 );
		Emu.press( -5 );
		assertTrue( Emu.waitFor( 10, 10000 ) );
		waitForPiece();
		assertEquals( "level 2 chosen", 1, field.getLevel() );

		int x = field.getPieceX();
		Emu.press( '4' );
		assertEquals( x - 1, field.getPieceX() );

		fillUnder( 0 );
		field.setCellAt( 59, ( byte ) 1 ); // a block that stays, so the clear is no perfect clear
		int rows = field.getPieceY() + field.getCurrentPiece().getMinY();
		Emu.press( '2' );
		long end = System.currentTimeMillis() + 5000;
		while ( field.getTotalLines() == 0 && System.currentTimeMillis() < end )
			Thread.sleep( 20 );
		assertEquals( 1, field.getTotalLines() );
		Thread.sleep( 100 );
		waitForPiece();
		// a single at level 2 is 100 x 2, and a hard drop 2 a row
		int score = field.getNormalScore();
		assertTrue( "" + score, score == 200 + 2 * rows || score == 200 + 2 * ( rows - 1 ) );
	}

	@Test
	public void b_aFourThatEmptiesTheBoardScoresAPerfectClearAndLevelsUp() throws Exception
	{
		waitForPiece();
		field.setTotalLines( 16 );
		for ( int i = 0; i < 400; ++ i )
			field.setCellAt( i, ( byte ) ( i < 40 && i % 10 != 0 ? 1 : 0 ) );
		field.setCurrentPiece( new Tilemap( 3 ).rotatedClockwise() );
		field.setPiecePosition( 0, 2 );
		int score = field.getNormalScore();

		long end = System.currentTimeMillis() + 5000;
		while ( field.getTotalLines() == 16 && System.currentTimeMillis() < end )
			Thread.sleep( 20 );
		Thread.sleep( 100 );
		waitForPiece();
		// a four at level 2 is 800 x 2; line 20 gives level 3 before the perfect clear, 2000 x 3
		assertEquals( 7600, field.getNormalScore() - score );
		assertEquals( 20, field.getTotalLines() );
		assertEquals( 2, field.getLevel() );
	}

	/* the piece, hold, level, lines, score and queue, as text */
	private static String game()
	{
		Tilemap p = field.getCurrentPiece();
		String s = p.getShape() + "@" + field.getPieceX() + "," + field.getPieceY();
		for ( int i = 0; i < 4; ++ i )
			s += " " + p.getX( i ) + "," + p.getY( i );
		return s + " " + field.getHeldPiece().getShape() + " " + field.getLevel() + " " + field.getTotalLines() + " "
				+ field.getNormalScore() + " " + Tilemap.getTiles().getPosition() + java.util.Arrays.toString( Tilemap.getTiles().snapshot() );
	}

	@Test
	public void c_quittingToTheMenuThenContinuingRestoresTheGame() throws Exception
	{
		waitForPiece();
		Emu.press( '0' );
		Emu.press( '5' );
		Emu.press( -6 );
		assertTrue( Emu.waitFor( 11, 3000 ) );
		byte[] board = field.getBoard().clone();
		String game = game();

		choose( 67 );
		assertTrue( Emu.waitFor( 15, 3000 ) );
		Emu.press( -6 );
		assertTrue( Emu.waitFor( 7, 3000 ) );
		choose( 59 );
		assertTrue( "continue?", Emu.waitFor( 15, 3000 ) );
		Emu.press( -6 );
		assertTrue( Emu.waitFor( 10, 10000 ) );
		assertArrayEquals( board, field.getBoard() );
		assertEquals( game, game() );
	}

	/* fills the board but for its right column and hard-drops, which ends the game */
	private static void topOut() throws Exception
	{
		waitForPiece();
		for ( int i = 0; i < 200; ++ i )
			field.setCellAt( i, ( byte ) ( i % 10 == 9 ? 0 : 1 ) );
		Emu.press( '2' );
		assertTrue( "game over", Emu.waitFor( 13, 5000 ) );
	}

	@Test
	public void d_aToppedOutGameEndsOnTheGameOverScreen() throws Exception
	{
		topOut();
		assertTrue( field.isFinished() );
		assertTrue( "no game left to continue", StatisticsStore.isFirstGameDone() );
		assertEquals( field.getNormalScore(), StatisticsStore.getBestScore() );
		Emu.press( -7 );
		assertTrue( Emu.waitFor( 7, 3000 ) );
	}

	@Test
	public void e_backOnTheUnlockNoticeKeepsTheReplayPlayable() throws Exception
	{
		choose( 59 );
		assertTrue( "start level", Emu.waitFor( 26, 5000 ) );
		Emu.press( -5 );
		assertTrue( Emu.waitFor( 10, 10000 ) );
		topOut();
		StatisticsStore.getStatistics()[ 1 ][ 2 ] = 15; // the notice is due
		StatisticsStore.setUnlockNoticeShown( false );
		Thread.sleep( 100 );
		Emu.press( -7 ); // back stays on the notice; each answer's sound holds the frame 300 ms
		Thread.sleep( 400 );
		assertEquals( 13, Emu.screen() );
		Emu.press( -5 ); // the notice, then the score page
		Thread.sleep( 400 );
		Emu.press( -5 );
		assertTrue( "replay", Emu.waitFor( 10, 5000 ) );
		waitForPiece();
		fillUnder( 0 );
		field.setCellAt( 59, ( byte ) 1 );
		Emu.press( '2' );
		long end = System.currentTimeMillis() + 5000;
		while ( field.getCell( 9, 0 ) != 0 && System.currentTimeMillis() < end )
			Thread.sleep( 20 );
		assertEquals( "the full row clears", 0, field.getCell( 9, 0 ) );
	}
}
