/*
 * The tutorial of a first marathon: on a fresh store the chosen start level leads to the scripted
 * board (a bottom row with a gap at the right), a T piece that stops under the first instruction,
 * three turns with 5, moves with 6 to the right wall, 8, then the real game with its countdown; a
 * later game starts without it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{
	private static int step() throws Exception
	{
		return ( ( Integer ) Emu.get( "tutorialStep" ) ).intValue();
	}

	@Test
	public void theTutorialLeadsIntoTheGameAndDoesNotComeBack() throws Exception
	{
		Emu.toMainMenu();
		Emu.press( -5 );
		assertTrue( "start level", Emu.waitFor( 26, 5000 ) );
		Emu.press( -5 );
		assertTrue( "tutorial", Emu.waitFor( 19, 10000 ) );

		Field field = ( Field ) Emu.get( "boardView" );
		for ( int c = 0; c < 10; ++ c )
			assertEquals( c < 9 ? 2 : 0, field.getCell( c, 0 ) );
		Thread.sleep( 2000 );
		assertTrue( "the T stops at its spot", field.isAtSpawnSpot() );
		assertEquals( 4, field.getCurrentPiece().getShape() );

		for ( int i = 0; i < 3; ++ i )
		{
			Emu.press( '5' );
			Thread.sleep( 200 );
		}
		assertEquals( 1, step() );
		assertEquals( 3, field.getRotationCount() );
		for ( int i = 0; i < 5; ++ i )
			Emu.press( '6' );
		assertEquals( 9, field.getPieceX() );
		assertEquals( 2, step() );
		Emu.press( '8' );

		assertTrue( "the game", Emu.waitFor( 10, 5000 ) );
		assertTrue( "countdown", field.isCountingDown() );
		assertFalse( StatisticsStore.isTutorialPending() );
		assertFalse( "a fresh board", field.isRowFilled( 0 ) );

		// leave through the pause menu; a new game goes straight to play
		Emu.press( -6 );
		assertTrue( Emu.waitFor( 11, 3000 ) );
		while ( ( ( int[] ) Emu.get( "menuEntries" ) )[ ( ( Integer ) Emu.get( "cursorIndex" ) ).intValue() ] != 67 )
			Emu.press( -2 );
		Emu.press( -5 );
		assertTrue( Emu.waitFor( 15, 3000 ) );
		Emu.press( -6 );
		assertTrue( Emu.waitFor( 7, 3000 ) );
		Emu.press( -5 );
		assertTrue( "continue?", Emu.waitFor( 15, 3000 ) );
		Emu.press( -7 );
		assertTrue( Emu.waitFor( 26, 3000 ) );
		Emu.press( -5 );
		assertTrue( Emu.waitFor( 10, 10000 ) );
	}
}
