/*
 * StatisticsStore against MicroEmulator's in-memory record stores: what is saved comes back after a
 * reload (as after a restart), and a missing or short record gives the first-run defaults.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StatisticsStoreTest
{
	/* before and after each test: no record, first-run values (the booted game shares them) */
	@Before
	@After
	public void clearStores() throws Exception
	{
		Emu.start();
		String[] names = RecordStore.listRecordStores();
		for ( int i = 0; names != null && i < names.length; ++ i )
		{
			RecordStore.deleteRecordStore( names[ i ] );
		}
		StatisticsStore.reloadStatistics();
	}

	@Test
	public void savedValuesSurviveAReload()
	{
		StatisticsStore.setLanguage( 4 );
		StatisticsStore.setSoundEnabled( false );
		StatisticsStore.setTutorialPending( false );
		StatisticsStore.setFirstGameDone( false );
		StatisticsStore.setLevelRating( 7, ( byte ) 3 );
		StatisticsStore.setStarCount( 12 );
		StatisticsStore.setStartLevel( 9 );
		StatisticsStore.setLineScore( 4321 );
		StatisticsStore.setElapsedTicks( 5000000000L );
		StatisticsStore.setRotationCount( -2 );
		StatisticsStore.setGhostY( -1 );
		StatisticsStore.setSwapAllowed( false );
		StatisticsStore.setQueuePosition( 11 );
		byte[] queue = new byte[ 14 ];
		queue[ 13 ] = 7;
		StatisticsStore.setPieceQueue( queue );

		// the stored board is a copy: later changes to the live board do not reach it
		byte[] board = new byte[ 400 ];
		board[ 399 ] = 5;
		StatisticsStore.setBoard( board );
		board[ 399 ] = 0;

		int[][] stats = new int[ 3 ][ 16 ];
		stats[ 1 ][ 2 ] = 15;
		stats[ 2 ][ 15 ] = 3;
		StatisticsStore.save( stats ); // writes the whole record

		StatisticsStore.reloadStatistics();

		assertEquals( 4, StatisticsStore.getLanguage() );
		assertFalse( StatisticsStore.isSoundEnabled() );
		assertTrue( StatisticsStore.isGhostEnabled() );
		assertFalse( StatisticsStore.isTutorialPending() );
		assertFalse( StatisticsStore.isFirstGameDone() );
		assertEquals( 3, StatisticsStore.getLevelRating( 7 ) );
		assertEquals( 12, StatisticsStore.getStarCount() );
		assertEquals( 9, StatisticsStore.getStartLevel() );
		assertEquals( 4321, StatisticsStore.getBestScore() );
		assertEquals( 5000000000L, StatisticsStore.getElapsedTicks() );
		assertEquals( -2, StatisticsStore.getRotationCount() );
		assertEquals( -1, StatisticsStore.getGhostY() );
		assertFalse( StatisticsStore.isSwapAllowed() );
		assertEquals( 11, StatisticsStore.getQueuePosition() );
		assertEquals( 7, StatisticsStore.getPieceQueue()[ 13 ] );
		assertEquals( 5, StatisticsStore.getBoard()[ 399 ] );
		assertEquals( 15, StatisticsStore.getBestLevel() );
		assertEquals( 3, StatisticsStore.load()[ 2 ][ 15 ] );
	}

	@Test
	public void missingRecordGivesFirstRunDefaults()
	{
		assertEquals( -1, StatisticsStore.getLanguage() );
		assertTrue( StatisticsStore.isSoundEnabled() );
		assertTrue( StatisticsStore.isGhostEnabled() );
		assertTrue( StatisticsStore.isTutorialPending() );
		assertTrue( StatisticsStore.isFirstGameDone() );
		assertEquals( 1, StatisticsStore.getLevelRating( 0 ) );
		assertEquals( 0, StatisticsStore.getLevelRating( 1 ) );
	}

	@Test
	public void shortRecordKeepsDefaultsForTheRest() throws Exception
	{
		StatisticsStore.setStartLevel( 6 );
		StatisticsStore.save();
		// only the language and the sound switch remain in the record
		RecordStore store = RecordStore.openRecordStore( RecordStore.listRecordStores()[ 0 ], false );
		store.setRecord( 1, new byte[] { 2, 0 }, 0, 2 );
		store.closeRecordStore();

		StatisticsStore.reloadStatistics();

		assertEquals( 2, StatisticsStore.getLanguage() );
		assertFalse( StatisticsStore.isSoundEnabled() );
		assertTrue( StatisticsStore.isGhostEnabled() );
		assertEquals( 0, StatisticsStore.getStartLevel() );
	}
}
