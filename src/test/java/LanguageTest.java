import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Choosing a language on the grid: on a first run confirming at once takes the first cell, and a
 * choice made later from Options > Language reloads the strings and is stored, so it comes back
 * from the record store. The phone's locale gives the language only while none is chosen. The
 * tests run in name order on one booted MIDlet.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LanguageTest
{
	static String string( int index ) throws Exception
	{
		Method m = Resources.class.getDeclaredMethod( "getString", int.class );
		m.setAccessible( true );
		return ( String ) m.invoke( null, index );
	}

	@Test
	public void aChosenLanguageReloadsTheStringsAndIsKept() throws Exception
	{
		Emu.start();
		assertTrue( "language grid", Emu.waitFor( 3, 20000 ) );
		Emu.press( -5 ); // at once: the cursor stands on cell 1
		assertTrue( "options", Emu.waitFor( 9, 5000 ) );
		assertEquals( 0, StatisticsStore.getLanguage() );
		String english = string( 63 );
		assertEquals( "Options", english );

		Emu.press( -5 ); // Language is the first entry
		assertTrue( "grid from the options", Emu.waitFor( 3, 5000 ) );
		Emu.press( -4 );
		Emu.press( -4 );
		Emu.press( -5 );
		assertTrue( "options again", Emu.waitFor( 9, 5000 ) );
		assertEquals( "Optionen", string( 63 ) );
		assertEquals( 2, StatisticsStore.getLanguage() );

		// the main menu still works in the new language
		Emu.press( -7 );
		assertTrue( "main menu", Emu.waitFor( 7, 5000 ) );
		Emu.press( -7 );
		assertTrue( "quit question", Emu.waitFor( 15, 5000 ) );
		Emu.press( -7 );
		assertTrue( "back to the main menu", Emu.waitFor( 7, 5000 ) );

		// as after a restart: the stored record gives the language back
		StatisticsStore.reloadStatistics();
		assertEquals( 2, StatisticsStore.getLanguage() );
	}

	/* the splash again, as on a start, on a phone whose locale is German */
	private static void splash() throws Exception
	{
		Method queue = Resources.class.getDeclaredMethod( "queueScreen", int.class );
		queue.setAccessible( true );
		queue.invoke( null, new Object[] { new Integer( 2 ) } );
		assertTrue( "splash", Emu.waitFor( 2, 5000 ) );
		assertTrue( "sound question", Emu.waitFor( 15, 20000 ) );
	}

	@Test
	public void theDeviceLocaleFillsOnlyAnUnsetLanguage() throws Exception
	{
		System.setProperty( "microedition.locale", "de-DE" );
		StatisticsStore.setLanguage( 0 ); // English chosen
		splash();
		assertEquals( 0, ( ( Integer ) Emu.get( "language" ) ).intValue() );

		StatisticsStore.setLanguage( -1 ); // none chosen yet
		splash();
		assertEquals( 2, StatisticsStore.getLanguage() );
		assertEquals( "Optionen", string( 63 ) );
	}
}
