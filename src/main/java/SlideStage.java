/*
 * Drives an obstacle that slides along its row from the left wall, one column per update, while
 * the piece keeps falling (the piece cannot enter its cell). It ends itself, without touching the
 * board's state, when it reaches the right wall or a filled cell. A walking obstacle (WalkStage)
 * first falls one row each update when it can.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Obstacle crossing its row
 *
 */
public class SlideStage extends Stage
{
	/**
	 * Whether it falls a row before it steps right, and the animation it plays.
	 */
	private final boolean walks;
	private final int animation;

	public SlideStage()
	{
		this( false, 18 );
	}

	SlideStage( boolean walks, int animation )
	{
		this.walks = walks;
		this.animation = animation;
	}

	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// not steered
		ready = false;

		spawn( animation, col, row, 100 );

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
			fall();
		}
	}

	/*
	 * Fall when walking, else step right, else end
	 */
	final void fall()
	{
		if ( !( walks && tryMove( col, row - 1 ) ) && !tryMove( col + 1, row ) )
		{
			state = 3;
			reset();
		}
	}
}
