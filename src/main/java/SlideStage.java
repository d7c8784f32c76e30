/*
 * Drives an obstacle that slides along its row from the left wall, one column per update, while
 * the piece keeps falling (the piece cannot enter its cell). It ends itself, without touching the
 * board's state, when it reaches the right wall or a filled cell.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Obstacle crossing its row
 *
 */
public final class SlideStage extends Stage
{
	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// not steered
		ready = false;

		spawn( 18, col, row, 100 );

		state = 2;
		step  = 1;
	}

	/*
	 * Paint (only when active)
	 */
	public final void paint( Graphics g )
	{
		if ( isActive() )
		{
			sprite.draw( g, 0 );
		}
	}

	/*
	 * Update
	 */
	public final void update()
	{
		if ( state == 2 )
		{
			onStart();
		}
	}

	/*
	 * Step right, or end when blocked
	 */
	final void onStart()
	{
		if ( !tryMove( col + 1, row ) )
		{
			state = 3;
			reset();
		}
	}
}
