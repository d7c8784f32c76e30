/*
 * The MIDlet the phone starts. It creates the game canvas once, runs its repaint thread and
 * shows it.
 */
import javax.microedition.lcdui.Display;

public final class GloftTEPH extends AppBase
{
	/**
	 * The running MIDlet. ResourceReader loads resources through its class.
	 */
	static GloftTEPH instance;

	private Resources canvas = null;

	public GloftTEPH()
	{
		instance = this;
	}

	public void startApp()
	{
		// startApp runs again after a pause, so the canvas and its thread are made only once.
		if ( canvas == null )
		{
			canvas = new Resources();
			new Thread( canvas ).start();
		}
		Display.getDisplay( this ).setCurrent( canvas );
	}

	public void pauseApp()
	{
	}

	public void destroyApp( boolean unconditional )
	{
		notifyDestroyed();
	}
}
