import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/*
 * A new user's walk through the menu screens and their dialogs by keys: each screen opens and
 * keeps drawing. An exception in paint is printed by the emulator to System.err and stops the frame
 * before its end, so the err stream must stay clean and the frame clock must keep moving.
 */
public class ScreensTest
{
	static ByteArrayOutputStream err = new ByteArrayOutputStream();

	/* presses the key, then the screen must come and its frames must run to the end */
	static void go( int key, int screen ) throws Exception
	{
		Emu.press( key );
		assertTrue( "screen " + screen, Emu.waitFor( screen, 10000 ) );
		Field tick = Resources.class.getDeclaredField( "lastTickTime" );
		tick.setAccessible( true );
		long before = tick.getLong( null );
		Thread.sleep( 300 );
		assertTrue( "frames of screen " + screen, tick.getLong( null ) != before );
		assertTrue( err.toString(), err.toString().indexOf( "\tat " ) < 0 ); // no stack trace
	}

	@Test
	public void everyMenuScreenOpensAndDraws() throws Exception
	{
		PrintStream old = System.err;
		System.setErr( new PrintStream( err, true ) );
		try
		{
			Emu.start();
			assertTrue( "language grid", Emu.waitFor( 3, 20000 ) );
			go( -5, 9 ); // options
			go( -5, 3 ); // language grid from the options
			go( -7, 9 );
			Emu.press( -2 );
			go( -5, 9 ); // sound off
			Emu.press( -2 );
			go( -5, 9 ); // ghost off
			Emu.press( -2 );
			go( -5, 23 ); // instructions: every page
			for ( int page = 0; page < 16; ++ page )
				go( -4, 23 );
			go( -7, 9 );
			Emu.press( -2 );
			go( -5, 22 ); // about scrolls
			Thread.sleep( 1500 );
			go( -7, 9 );
			go( -7, 7 ); // main menu
			go( -7, 15 ); // quit question
			go( -7, 7 );
			Emu.press( -1 );
			go( -5, 24 ); // records: scores, then stats
			go( -4, 24 );
			go( -2, 24 );
			go( -7, 7 );
			Emu.press( -2 );
			go( -5, 26 ); // start level
			go( -4, 26 );
			go( -7, 7 );
			Emu.press( -2 );
			go( -5, 8 ); // level select, briefing, play
			go( -5, 27 );
			go( -5, 10 );
			go( -6, 11 ); // pause menu and its dialogs
			Emu.press( -2 );
			go( -5, 15 ); // restart?
			go( -7, 11 );
			for ( int i = 0; i < 4; ++ i )
				Emu.press( -2 );
			go( -5, 15 ); // main menu?
			go( -7, 11 );
			Emu.press( -2 );
			go( -5, 15 ); // quit?
			go( -7, 11 );
			Emu.press( -1 );
			go( -5, 15 );
			go( -6, 7 );
		}
		finally
		{
			System.setErr( old );
		}
	}
}
