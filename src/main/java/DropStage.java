/*
 * Drives a block that falls fast down its column (not steered) and, once its landing animation
 * has played, stays on the board as a cell coloured like its first neighbour found by
 * Field.findAdjacentCell (a random colour when there is none). Steps go 1 falling, 3 waiting for
 * the landing animation, and 6 handing the board back with state 1 and resetting this stage.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Falling block that stays where it lands
 *
 */
public final class DropStage extends Stage
{
	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// not steered
		ready = false;

		spawn( 15, col, row, 30 );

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
		if ( state != 2 ) return;

		switch ( step )
		{
		case 1:
			fall();
			break;

		case 3:
			if ( isFinished() )
			{
				byte cell = board.findAdjacentCell( col, row );
				if ( cell == -1 )
				{
					cell = ( byte ) RandomUtil.nextInt( 1, 8 );
				}
				board.setCell( col, row, cell );
				step = 6;
			}
			break;

		case 6:
			board.setState( 1 );
			step = 7;

			state = 3;
			reset();
			break;
		}
	}

	/*
	 * Fall one row, landing when blocked
	 */
	final void fall()
	{
		if ( step != 1 ) return;

		if ( !tryMove( col, row - 1 ) )
		{
			Resources.playSoundEffect( 13 );

			playAnim( 16, col, row, false );
			setSpeed( 100 );

			step = 3;
		}
	}
}
