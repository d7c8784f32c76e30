/*
 * Drives a steered falling block that, once it lands, packs up to four cells of its column below
 * it down into the holes under them and hands the board back. Steps go 1 falling, 3 waiting for the
 * landing animation, and 6 handing the board back with state 1 and resetting this stage. Mine
 * (33) and marker (44) cells are tracked by their board stage, so they stay put and the cells
 * above them pack down onto them.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Falling block that packs its column down when it lands
 *
 */
public final class ShiftStage extends Stage
{
	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// steered while falling
		ready = true;

		spawn( 10, col, row, 30 );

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
			if ( isFinished() )
			{
				packColumn();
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
	 * Fall one row
	 */
	final void fall()
	{
		if ( step != 1 ) return;

		if ( !tryMove( col, row - 1 ) )
		{
			land();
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

		land();
	}

	/*
	 * Show the landing
	 */
	private void land()
	{
		Resources.playSoundEffect( 13 );

		playAnim( 16, col, row, false );
		setSpeed( 100 );

		step = 3;
	}

	/*
	 * Move each cell below the block down to the lowest hole under it, four at most: each moved
	 * cell can complete one row, and Field clears four rows at most
	 */
	private void packColumn()
	{
		// first empty row from the bottom; the block's own cell is empty, so there is one
		int to = board.getColumnHeight( col, row );

		int moved = 0;

		for ( int r = to + 1; r < row && moved < 4; ++ r )
		{
			final byte cell = board.getCell( col, r );

			if ( cell == 33 || cell == 44 )
			{
				to = r + 1;
			}
			else if ( cell != 0 )
			{
				board.setCell( col, r, ( byte ) 0 );
				board.setCell( col, to ++, cell );
				++ moved;
			}
		}
	}
}
