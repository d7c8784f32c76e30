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

	/** The screen id the canvas shows now. */
	static int screen() throws Exception
	{
		Field f = Resources.class.getDeclaredField( "currentScreen" );
		f.setAccessible( true );
		return f.getInt( null );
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
