/*
 * The special blocks on a real Field, run step by step as Resources.updateEffect runs them: a
 * shift block packs its column down (mines stay put, four cells at most), a path block empties its
 * column to the floor, a drop block stays as a cell coloured like its neighbour, a slider crosses
 * to the right wall, and a walker falls when it can, else steps right, and ends when it can do
 * neither.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageTest
{
	private Field field;

	@Before
	public void setUp()
	{
		// an empty sheet 27: each animation is done after one frame time
		Resources.sprites = new SpriteSheet[ 39 ];
		Resources.sprites[ 27 ] = new SpriteSheet( 27 );
		field = new Field();
	}

	/* made like spawnEffect makes it, then run like updateEffect until it ends */
	private Stage run( Stage s, int type, int col, int row, boolean drop )
	{
		s.type = type;
		s.col = col;
		s.row = row;
		s.timer = 250;
		s.board = field;
		s.busy = type <= 4;
		s.init();
		if ( drop )
			s.onDrop();
		for ( int i = 0; i < 1000 && s.state != 3; ++ i )
		{
			Resources.elapsedMillis = 100;
			s.update();
			s.updateMotion();
			s.updatePosition();
			s.tick();
		}
		assertEquals( 3, s.state );
		assertFalse( s.isVisible() );
		return s;
	}

	private void fill( int col, int row, int cell )
	{
		field.setCell( col, row, ( byte ) cell );
	}

	@Test
	public void shiftPacksItsColumnBelowItAroundAMine()
	{
		fill( 3, 0, 1 );
		fill( 3, 2, 33 );
		fill( 3, 4, 2 );
		fill( 3, 6, 3 );
		fill( 3, 7, 4 );
		run( new ShiftStage(), 1, 3, 19, true );
		final int[] expected = { 1, 0, 33, 2, 3, 4, 0, 0 };
		for ( int r = 0; r < expected.length; ++ r )
			assertEquals( "row " + r, expected[ r ], field.getCell( 3, r ) );
	}

	@Test
	public void shiftFillsAtMostFourRows()
	{
		// a five-deep well in column 5 with five cells above it
		for ( int r = 0; r < 5; ++ r )
		{
			for ( int c = 0; c < 10; ++ c )
				if ( c != 5 )
					fill( c, r, 1 );
			fill( 5, r + 5, 2 );
		}
		run( new ShiftStage(), 1, 5, 19, true );
		for ( int r = 0; r < 4; ++ r )
			assertEquals( "row " + r, 2, field.getCell( 5, r ) );
		assertEquals( 0, field.getCell( 5, 4 ) );
		assertEquals( 2, field.getCell( 5, 9 ) );
	}

	@Test
	public void pathEmptiesItsColumnToTheFloor()
	{
		for ( int r = 0; r < 5; ++ r )
		{
			fill( 4, r, 1 );
			fill( 5, r, 2 );
		}
		final Stage s = run( new PathStage(), 2, 5, 19, false );
		assertEquals( 0, s.row );
		for ( int r = 0; r < 5; ++ r )
		{
			assertEquals( 0, field.getCell( 5, r ) );
			assertEquals( 1, field.getCell( 4, r ) );
		}
	}

	@Test
	public void dropStaysColouredLikeItsNeighbour()
	{
		fill( 3, 0, 5 );
		fill( 3, 1, 5 );
		run( new DropStage(), 4, 3, 19, false );
		assertEquals( 5, field.getCell( 3, 2 ) );
		assertEquals( 0, field.getCell( 3, 3 ) );
	}

	@Test
	public void sliderCrossesToTheRightWall()
	{
		final Stage s = run( new SlideStage(), 5, 0, 14, false );
		assertEquals( 9, s.col );
		assertEquals( 14, s.row );
	}

	@Test
	public void walkerFallsThenStepsRightUntilBlocked()
	{
		for ( int c = 0; c < 4; ++ c )
			fill( c, 0, 1 );
		fill( 6, 0, 1 );
		final Stage s = run( new WalkStage(), 7, 0, 11, false );
		assertEquals( 5, s.col );
		assertEquals( 0, s.row );
	}
}
