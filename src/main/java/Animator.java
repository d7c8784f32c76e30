/*
 * Plays one animation of a SpriteSheet at a screen position. The frame index counts within the
 * animation; -1 hides the sprite. update advances it by the frame time Resources measured, one
 * frame per speed milliseconds, and an animation played to its end (or past a set duration) is
 * done and stays on its last frame, so whatever waits on it can go on.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator
{
	private SpriteSheet sheet;
	private int x;
	private int y;

	/**
	 * Milliseconds each frame shows.
	 */
	private int speed = 100;

	private int animation;

	/**
	 * Index within the animation; -1 hides.
	 */
	private int frame;

	/**
	 * Milliseconds spent on the current frame, and since the animation started.
	 */
	private int time;
	private int played;

	/**
	 * Milliseconds after which the animation is done whatever its frames; 0 for none.
	 */
	private int duration;

	private boolean done;

	public Animator( SpriteSheet sheet, int x, int y )
	{
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	final void setSpeed( int ms )
	{
		speed = ms;
	}

	final void setDuration( int ms )
	{
		duration = ms;
	}

	final void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	/*
	 * Jump to a frame of the animation: 0 restarts it, -1 hides the sprite
	 */
	final void setFrame( int f )
	{
		frame = f;
		time = 0;
		played = 0;
		done = false;
	}

	final int getFrame()
	{
		return frame;
	}

	/*
	 * Play animation a of the sheet once from its first frame
	 */
	final void setAnimation( int a )
	{
		animation = a;
		setFrame( 0 );
	}

	private int length()
	{
		return animation < sheet.animations.length ? sheet.animations[ animation ].length : 0;
	}

	final void update()
	{
		if ( frame < 0 || done ) return;

		time += Resources.elapsedMillis;
		played += Resources.elapsedMillis;
		if ( duration > 0 && played >= duration )
		{
			done = true;
			return;
		}
		while ( !done && time >= speed )
		{
			time -= speed;
			if ( frame + 1 < length() ) ++ frame;
			else done = true;
		}
	}

	/*
	 * True once played to the end; false while fresh or hidden
	 */
	final boolean isDone()
	{
		return done && frame >= 0;
	}

	final boolean isLastFrame()
	{
		return frame >= 0 && frame == length() - 1;
	}

	final void draw( Graphics g, int flags )
	{
		if ( frame >= 0 && frame < length() )
		{
			sheet.drawFrame( g, sheet.animations[ animation ][ frame ], x, y, flags );
		}
	}
}
