import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/*
 * Test support: boots the MIDlet once per test run in MicroEmulator's headless host, with
 * in-memory record stores, and drives its canvas with key codes as the phone would.
 */
final class Emu
{
	static Resources canvas;

	static synchronized Resources start() throws Exception
	{
		if ( canvas == null )
		{
			System.setProperty( "java.awt.headless", "true" );
			org.microemu.app.Headless.main( new String[] { "--appclassloader", "system", "--propertiesjad",
					new File( "src/main/jad/GloftTEPH.jad" ).getAbsolutePath(), "GloftTEPH" } );
			long end = System.currentTimeMillis() + 10000;
			while ( canvas == null && System.currentTimeMillis() < end )
			{
				Thread.sleep( 20 );
				if ( GloftTEPH.instance != null )
					canvas = ( Resources ) Display.getDisplay( GloftTEPH.instance ).getCurrent();
			}
		}
		return canvas;
	}

	/**
	 * Boots the MIDlet and, as on a first run, takes a language on the grid and leaves the options
	 * for the main menu.
	 */
	static void toMainMenu() throws Exception
	{
		start();
		check( waitFor( 3, 20000 ), "language grid" );
		Thread.sleep( 200 );
		press( -4 );
		press( -5 );
		check( waitFor( 9, 5000 ), "options" );
		press( -7 );
		check( waitFor( 7, 5000 ), "main menu" );
	}

	private static void check( boolean reached, String screen )
	{
		if ( !reached )
			throw new AssertionError( screen );
	}

	/** A static field of the canvas, private ones too. */
	static Object get( String name ) throws Exception
	{
		Field f = Resources.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	/** The screen id the canvas shows now. */
	static int screen() throws Exception
	{
		return ( ( Integer ) get( "currentScreen" ) ).intValue();
	}

	/**
	 * Waits until the canvas shows the screen, then a few frames more so that its enter event has
	 * run; false when it does not show it within the time.
	 */
	static boolean waitFor( int screen, long millis ) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while ( screen() != screen && System.currentTimeMillis() < end )
			Thread.sleep( 10 );
		Thread.sleep( 100 );
		return screen() == screen;
	}

	/** Presses and releases a key, leaving the game a few frames to see it. */
	static void press( int keyCode ) throws Exception
	{
		canvas.keyPressed( keyCode );
		Thread.sleep( 80 );
		canvas.keyReleased( keyCode );
		Thread.sleep( 80 );
	}
}
