/*
 * Base of the MIDlet. It keeps the running MIDlet in a static field, so code without a
 * reference to it can read the application properties and hand a URL to the platform.
 */
import javax.microedition.midlet.MIDlet;

public abstract class AppBase extends MIDlet
{
	/**
	 * The running MIDlet, set when it is constructed.
	 */
	static MIDlet midlet;

	public AppBase()
	{
		midlet = this;
	}

	/**
	 * Asks the platform to open the URL. A platform that cannot is ignored.
	 */
	static void openUrl( String url )
	{
		try
		{
			midlet.platformRequest( url );
		}
		catch ( Exception e )
		{
			// do nothing
		}
	}
}
