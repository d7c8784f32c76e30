/*
 * Pieces without the MIDP runtime: turning, wall kicks, the drop columns, the spin corner table,
 * number grouping and the seven-bag queue.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PieceTest
{
	private static boolean holds( Tilemap p, int x, int y )
	{
		for ( int i = 0; i < 4; ++ i )
		{
			if ( p.getX( i ) == x && p.getY( i ) == y ) return true;
		}
		return false;
	}

	@Test
	public void turningKeepsTheCentreAndLeavesTheOriginal()
	{
		for ( int s = 1; s <= 7; ++ s )
		{
			Tilemap p = new Tilemap( s );
			Tilemap cw = p.rotatedClockwise();
			Tilemap ccw = p.rotatedCounterClockwise();
			assertNotSame( p, cw );
			assertEquals( s, cw.getShape() );
			assertTrue( holds( cw, 0, 0 ) && holds( ccw, 0, 0 ) );
			for ( int i = 0; i < 4; ++ i )
			{
				int x = ShapeTable.SHAPES[ s ][ i ][ 0 ], y = ShapeTable.SHAPES[ s ][ i ][ 1 ];
				assertEquals( x, p.getX( i ) );
				assertEquals( y, p.getY( i ) );
				// the O turns in place
				assertTrue( s == 5 ? holds( cw, x, y ) : holds( cw, y, -x ) );
				assertTrue( s == 5 ? holds( ccw, x, y ) : holds( ccw, -y, x ) );
			}
		}
	}

	@Test
	public void kicksStartInPlaceAndTheONeverMoves()
	{
		for ( int from = 0; from < 4; ++ from )
		{
			for ( int dir = 0; dir < 2; ++ dir )
			{
				int to = KickTable.nextRotation( from, dir );
				assertEquals( ( from + ( dir == 1 ? 1 : 3 ) ) % 4, to );
				for ( int s = 1; s <= 7; ++ s )
				{
					assertArrayEquals( new int[] { 0, 0 }, KickTable.getKick( s, from, to, 0 ) );
				}
				for ( int i = 1; i < 5; ++ i )
				{
					assertArrayEquals( new int[] { 0, 0 }, KickTable.getKick( 5, from, to, i ) );
					assertFalse( KickTable.getKick( 4, from, to, i )[ 0 ] == 0 && KickTable.getKick( 4, from, to, i )[ 1 ] == 0 );
				}
			}
		}
		// the I has its own table
		assertFalse( KickTable.getKick( 3, 0, 1, 2 )[ 0 ] == KickTable.getKick( 4, 0, 1, 2 )[ 0 ] );
	}

	@Test
	public void dropCellsAreTheLowestOfEachColumn()
	{
		// S: columns -1, 0, 1 with lowest rows 0, 0, 1
		Tilemap s = new Tilemap( 1 );
		int[][] want = { { -1, 0 }, { 0, 0 }, { 1, 1 }, { -5, -5 } };
		for ( int i = 0; i < 4; ++ i )
		{
			assertEquals( want[ i ][ 0 ], s.getDropX( i ) );
			assertEquals( want[ i ][ 1 ], s.getDropY( i ) );
		}
		// upright I: one column, lowest cell two below the centre
		Tilemap i = new Tilemap( 3 ).rotatedClockwise();
		assertEquals( 0, i.getDropX( 0 ) );
		assertEquals( -2, i.getDropY( 0 ) );
		assertEquals( -5, i.getDropX( 1 ) );
	}

	@Test
	public void spinCornersPutTheTwoBesideTheNubFirst()
	{
		// table [0] by clockwise turns, [1] by counter-clockwise ones
		for ( int side = 0; side < 2; ++ side )
		{
			Tilemap t = new Tilemap( 4 );
			for ( int k = 0; k < 4; ++ k )
			{
				int nx = 0, ny = 0;
				for ( int c = 0; c < 4; ++ c )
				{
					// the nub is the arm with no arm opposite it
					if ( !holds( t, -t.getX( c ), -t.getY( c ) ) ) { nx = t.getX( c ); ny = t.getY( c ); }
				}
				int[] order = Offsets.SPIN_CORNERS[ side ][ k ];
				for ( int c = 0; c < 4; ++ c )
				{
					int[] corner = Offsets.CORNER_OFFSETS[ order[ c ] ];
					assertEquals( c < 2 ? 1 : -1, corner[ 0 ] * nx + corner[ 1 ] * ny );
				}
				t = side == 0 ? t.rotatedClockwise() : t.rotatedCounterClockwise();
			}
		}
	}

	@Test
	public void numbersAreGroupedByThousands()
	{
		assertEquals( "7", RandomUtil.formatNumber( "7" ) );
		assertEquals( "123,456", RandomUtil.formatNumber( "123456" ) );
		assertEquals( "1,234,567", RandomUtil.formatNumber( "1234567" ) );
	}

	@Test
	public void theQueueDealsBagsOfSeven()
	{
		Tilemap.getTiles().reset( true );
		Tilemap p = new Tilemap();
		// 30 bags run through the queue's refill at position 11 many times
		for ( int bag = 0; bag < 30; ++ bag )
		{
			boolean[] seen = new boolean[ 8 ];
			for ( int n = 0; n < 7; ++ n )
			{
				int peeked = Tilemap.getTiles().peek( 0 );
				p.takeNext();
				assertEquals( peeked, p.getShape() );
				assertTrue( p.getShape() >= 1 && !seen[ p.getShape() ] );
				seen[ p.getShape() ] = true;
			}
		}
	}
}
