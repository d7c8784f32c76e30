/*
 * Missions as a player meets them: Missions opens the level select on level 1-1, its briefing
 * starts it, and hard drops that clear nothing use up its limit: the level is failed and offers a
 * retry. Then the retried level reaches its target score: the stars it earns are saved, the next
 * level opens and its briefing follows. The tests run in name order on one booted MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MissionTest
{
	private static Field field;

	@BeforeClass
	public static void toTheMenu() throws Exception
	{
		Emu.toMainMenu();
		field = ( Field ) Emu.get( "boardView" );
	}

	/* waits out the countdown until a piece falls */
	private static void waitForPiece() throws Exception
	{
		long end = System.currentTimeMillis() + 8000;
		while ( ( field.isCountingDown() || field.getCurrentPiece().isEmpty() ) && System.currentTimeMillis() < end )
			Thread.sleep( 20 );
		assertFalse( field.getCurrentPiece().isEmpty() );
	}

	@Test
	public void a_levelOneOpenedFromTheLevelSelectIsLostAtItsLimit() throws Exception
	{
		Emu.press( -2 ); // Missions, below Marathon
		Emu.press( -5 );
		assertTrue( "level select", Emu.waitFor( 8, 5000 ) );
		assertEquals( 0, ( ( Integer ) Emu.get( "selectedCell" ) ).intValue() );
		Emu.press( -5 );
		assertTrue( "briefing", Emu.waitFor( 27, 5000 ) );
		BoardStage stage = BoardStage.getCurrent();
		assertEquals( 0, stage.getMode() );
		assertEquals( 500, stage.getTarget() );
		Emu.press( -5 );
		assertTrue( Emu.waitFor( 10, 10000 ) );
		waitForPiece();

		// hard drops (up) in the middle: each locked piece without a clear counts
		for ( int i = 0; i < 40 && Emu.screen() == 10; ++ i )
		{
			Emu.press( -1 );
			Thread.sleep( 250 );
		}
		assertTrue( "result", Emu.waitFor( 13, 5000 ) );
		assertFalse( stage.isWon() );
		assertTrue( field.getStuckCount() == 8 || field.isFinished() );
		assertEquals( 1, StatisticsStore.getLevelRating( 0 ) );
		assertEquals( 0, StatisticsStore.getLevelRating( 1 ) );

		Emu.press( -6 ); // retry
		assertTrue( "replayed", Emu.waitFor( 10, 5000 ) );
		waitForPiece();
		assertEquals( 0, field.getStuckCount() );
		assertEquals( 0, BoardStage.getCurrent().getScore() );
	}

	@Test
	public void b_aWonLevelSavesItsStarsAndOpensTheNext() throws Exception
	{
		waitForPiece();
		field.setNormalScore( 700 ); // past the target and the 2-star threshold (600)
		assertTrue( "result", Emu.waitFor( 13, 5000 ) );
		assertTrue( BoardStage.getCurrent().isWon() );

		StatisticsStore.reloadStatistics(); // what the record store holds
		assertEquals( "2 stars (+1)", 3, StatisticsStore.getLevelRating( 0 ) );
		assertEquals( "next level open", 1, StatisticsStore.getLevelRating( 1 ) );
		assertEquals( 2, StatisticsStore.getStarCount() );

		Emu.press( -6 );
		assertTrue( "next briefing", Emu.waitFor( 27, 5000 ) );
		assertEquals( 1, ( ( Integer ) Emu.get( "selectedCell" ) ).intValue() );
		assertEquals( 1, BoardStage.getCurrent().getMode() );
	}
}
