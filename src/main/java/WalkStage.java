/*
 * Drives an obstacle that walks across the board from the left wall while the piece keeps falling
 * (the piece cannot enter its cell): each update it falls one row when it can, else steps one
 * column right. It ends itself, without touching the board's state, when it can do neither: at
 * the right wall or against a filled cell.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Obstacle walking over the stack
 *
 */
public final class WalkStage extends Stage
{
	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// not steered
		ready = false;

		spawn( 19, col, row, 100 );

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
	 * Fall, else step right, else end
	 */
	final void onStart()
	{
		if ( !tryMove( col, row - 1 ) && !tryMove( col + 1, row ) )
		{
			state = 3;
			reset();
		}
	}
}
