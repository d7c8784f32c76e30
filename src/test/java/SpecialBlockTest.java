/*
 * A special block in a mission: level 4-1 allows only the path maker (type 2). Pieces are dropped
 * until Resources.spawnEffect brings one with a new piece; dropped with key 2, it bores its column
 * empty to the floor, and play goes on with the next piece.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialBlockTest
{
	@Test
	public void aPathMakerComesWithANewPieceAndBoresItsColumn() throws Exception
	{
		Emu.toMainMenu();

		// chapters 1 to 3 starred, level 4-1 open
		for ( int i = 0; i < 30; ++ i )
			StatisticsStore.setLevelRating( i, ( byte ) 2 );
		StatisticsStore.setLevelRating( 30, ( byte ) 1 );
		StatisticsStore.setStarCount( 60 );
		Emu.press( -2 );
		Emu.press( -5 );
		assertTrue( "level select", Emu.waitFor( 8, 5000 ) );
		Emu.press( -5 );
		assertTrue( "briefing", Emu.waitFor( 27, 5000 ) );
		assertEquals( 2, BoardStage.getCurrent().getEffectTypes()[ 0 ][ 0 ] );
		Emu.press( -5 );
		assertTrue( "hint page", Emu.waitFor( 29, 8000 ) );
		Emu.press( -5 );
		assertTrue( Emu.waitFor( 10, 5000 ) );

		// drops spread over the board, until a new piece brings a special block
		Field field = BoardStage.getCurrent().field;
		for ( int i = 0; i < 30 && Resources.activeEffect == null && Emu.screen() == 10; ++ i )
		{
			int count = field.getPieceCount();
			for ( int k = 0; k < 4 && i % 3 < 2 && Resources.activeEffect == null; ++ k )
				Emu.press( i % 3 == 0 ? -3 : -4 );
			if ( Resources.activeEffect == null )
				Emu.press( -1 );
			for ( int w = 0; w < 100 && field.getPieceCount() == count && Resources.activeEffect == null; ++ w )
				Thread.sleep( 20 );
		}
		Stage block = Resources.activeEffect;
		assertTrue( block instanceof PathStage );
		int count = field.getPieceCount();

		long end = System.currentTimeMillis() + 5000;
		while ( block.state != 2 && System.currentTimeMillis() < end )
			Thread.sleep( 10 );
		Emu.press( '2' );
		while ( block.state != 3 && System.currentTimeMillis() < end )
			Thread.sleep( 10 );
		assertEquals( 3, block.state );
		assertEquals( 0, block.row );
		for ( int r = 0; r < 20; ++ r )
			assertEquals( "row " + r, 0, field.getCell( block.col, r ) );

		while ( field.getPieceCount() == count && System.currentTimeMillis() < end )
			Thread.sleep( 10 );
		assertEquals( "the next piece", count + 1, field.getPieceCount() );
	}
}
