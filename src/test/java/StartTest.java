import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The start: the MIDlet boots to the language grid on a first run, a language leads through the
 * options to the main menu, and quitting from there ends the MIDlet.
 */
public class StartTest
{
	@Test
	public void firstRunReachesTheMainMenuAndQuits() throws Exception
	{
		Emu.start();
		assertTrue( "language grid", Emu.waitFor( 3, 20000 ) );
		Emu.press( -4 );
		Emu.press( -5 );
		assertTrue( "options", Emu.waitFor( 9, 5000 ) );
		Emu.press( -7 );
		assertTrue( "main menu", Emu.waitFor( 7, 5000 ) );
		Emu.press( -7 );
		assertTrue( "quit question", Emu.waitFor( 15, 5000 ) );
		Emu.press( -6 );
		long end = System.currentTimeMillis() + 5000;
		while ( !( ( Boolean ) Emu.get( "stopped" ) ).booleanValue() && System.currentTimeMillis() < end )
			Thread.sleep( 20 );
		assertTrue( "the MIDlet ends", ( ( Boolean ) Emu.get( "stopped" ) ).booleanValue() );
	}
}
