/*
 * Drives a steered falling block that, once it lands, bores down its column to the floor, one row
 * per update, emptying each cell it enters. Steps go 1 falling, 3 boring, and 6 handing the board
 * back with state 1 and resetting this stage. A marker (44) it bores through is removed from the
 * ChainStage like BombStage does.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Falling block that empties its column below it
 *
 */
public final class PathStage extends Stage
{
	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// steered while falling
		ready = true;

		spawn( 12, col, row, 30 );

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

			// draw landing position while falling
			if ( step == 1 && landedRow != row )
			{
				paintLanding( g );
			}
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
			if ( Resources.isGhostEnabled() ) computeLanding();
			break;

		case 3:
			if ( row == 0 )
			{
				step = 6;
				break;
			}

			// empty the cell below and enter it
			final int position = ( row - 1 ) * 10 + col;
			if ( board.getCell( col, row - 1 ) == 44 )
			{
				( ( ChainStage ) BoardStage.getCurrent() ).removeMarker( position );
			}
			board.setCell( col, row - 1, ( byte ) 0 );
			tryMove( col, row - 1 );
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
	 * Fall one row
	 */
	final void fall()
	{
		if ( step != 1 ) return;

		if ( !tryMove( col, row - 1 ) )
		{
			startBoring();
		}
	}

	/*
	 * On stage fast-drop event
	 */
	final void onDrop()
	{
		if ( step != 1 ) return;

		Resources.playSoundEffect( 23 );

		while ( tryMove( col, row - 1 ) )
		{
		}

		startBoring();
	}

	/*
	 * Switch to the boring animation
	 */
	private void startBoring()
	{
		Resources.playSoundEffect( 16 );

		playAnim( 13, col, row, true );
		setSpeed( 60 );

		step = 3;
	}
}
