/*
 * Runs a stage that waits idle, then plays animation 17 once and resets itself. update moves
 * through steps: 1 waits, 2 spawns the non-looping animation, and 3 waits for it to end and sets
 * state 3. After that, the next update calls the base reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage that idles, then plays a one-off animation
 */
public final class IdleStage extends Stage
{

	/*
	 * Initialise
	 */
	public final void init()
	{
		super.init();

		// start in a non-ready state
		ready = false;

		/**
		 * Starts on entry state
		 */
		this.step = 1;
		this.state = 2;
	}

	/*
	 * Release resources
	 */
	public final void reset()
	{
		super.reset();
	}

	/*
	 * Paint (only when visible)
	 */
	public final void paint( Graphics g )
	{
		if ( isVisible() )
		{
			sprite.draw( g, 0 );
		}
	}

	/*
	 * Update logic
	 */
	public final void update()
	{
		// update state
		switch ( state )
		{
		case 2:
		{
			switch ( step )
			{
			//
			// Wait in an idle state
			//
			case 1:
				// Nothing in this class moves step from 1 to 2.
				break;

				//
				// Play the animation once
				//
			case 2:
				spawn( 17, col, row, 100 );
				loop = false;
				step = 3;
				break;

			case 3:
				if (isFinished() )
				{
					state = 3;
				}
				break;
			}
			break;
		}

		case 3:
			super.reset();
			break;

		default:
			break;
		}
	}

	/*
	 * Move the sprite to the stage's cell
	 */	
	final void syncSprite()
	{
		// Same grid mapping as the board, with 7 pixels per cell: column 0 is x 29 and row 19 is y
		// 12.
		final int x = 29 + col * 7;
		final int y = 12 + ( 19 - row ) * 7 ;
		sprite.setPosition( x, y );
	}	

	/*
	 * Fall one row
	 */
	final void fall()
	{
		// do nothing 

	}
	
	/*
	 * Activation status
	 */
	public final boolean isActive()
	{
		if ( state != 1 && state != 2 ) 
		{
			return false;
		}
		return true;
	}	
}
