/*
 * Drives a falling block that, once it lands, plays two animations in turn and then clears the
 * whole row it stopped on. Steps go 1 falling, 3 waiting for the landing animation, 4 waiting for
 * the row animation, and 6 handing the board back with state 1 and resetting this stage.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Falling block that clears its row when it lands
 *
 */
public final class ClearStage extends Stage
{
	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// start in a ready state
		ready = true;

		spawn( 9, col, row, 30 );

		loop = true;

		state = 2;
		step  = 1;
	}

	/*
	 * Release resources
	 */
	public final void reset()
	{
		super.reset();
	}	

	/*
	 * Paint (only when active)
	 */
	public final void paint( Graphics g )
	{
		if ( isActive() )
		{
			sprite.draw( g, 0 );
			if ( step == 1 )
			{
				// draw landing position while falling
				if ( landedRow != row )
				{
					paintLanding( g );
				}
			}			
		}
	}	

	/*
	 * Update
	 */	
	public final void update()
	{

		// update state
		switch ( this.state ) 
		{
		case 2:
		{
			switch ( step )
			{
			case 1:
				fall();
				if ( Resources.isGhostEnabled() ) computeLanding();
				break;

			case 3:
				if ( isFinished() )
				{
					playAnim( 11, 78, row, false );
					setSpeed( 30 );

					step = 4;
				}
				break;
				
			case 4:
				if ( isFinished() )
				{
					// Cells are removed only after the second animation ends, so the row vanishes
					// after the effect.
					board.clearRow( row );
					step = 6;
				}				
				break;
				
			case 6:
				board.setState( 1 );
				step = 7;
				
				state = 3;
				super.reset();				
				break;
			}
			
			break;
		}

		default:
			break;
		}

	}		

	/*
	 * Fall one row
	 */	
	final void fall()
	{
		if ( step != 1 ) return;

		// move down until hitting stack, then stop
		if ( !tryMove( col, row - 1 ) ) 
		{
			lockPiece();
		}
	}

	/*
	 * Occupation test
	 */
	final boolean canOccupy( int col, int row )
	{
		// break if spot is occupied
		if ( board.getCell( col, row ) != 0 ) return false;

		// Unlike BombStage, the row isn't clamped here, so the value reaches getCell as given.
		return true;
	}	
	
	/*
	 * On stage fast-drop event
	 */
	final void onDrop()
	{
		if ( step != 1 ) return;

		Resources.playSoundEffect ( 23 );

		// move down till stopped
		while ( tryMove( col, row - 1 ) )
		{
		}

		// A hard drop lands the same way as a normal fall, after playing its own sound.
		lockPiece();
	}
	
	/*
	 * Stage locking
	 */
	private void lockPiece()
	{
		Resources.playSoundEffect ( 13 ) ;
		
		// show landing
		playAnim( 16, col, row, false );
		
		// slower frame change display	
		setSpeed( 100 );
		
		timer = 50;
		step = 3;
	}		
}
