/*
 * Drives a falling block that moves down one row per update until it is blocked. It then plays a
 * landing animation, clears the cells around its landing spot and hands control back to the board.
 * update steps through 1 falling, 3 waiting for the landing animation, 4 waiting for the
 * explosion, and 6 resetting the board state and this stage; onDrop and tick can lock the block
 * early.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Falling block that clears its neighbours when it lands
 *
 */
public final class BombStage extends Stage
{	

	/*
	 * Reset
	 */
	public final void init()
	{
		super.init();

		// start in a ready state
		ready = true;

		spawn( 7, col, row, 30 );

		state = 2;
		step = 1;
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
			
			// draw landing position while falling
			if ( step == 1 )
			{
				if ( landedRow != row )
				{
					paintLanding( g );
				}
			}
		}
	}	

	/*
	 * Update logic
	 */
	public final void update()
	{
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
				if ( loops > 0 )
				{					
					// set explode animation
					playAnim( 8, col, row, false );
					setSpeed( 30 );
					
					step = 4;
					
					// eliminate the neighbours of this block
					final byte[] blocks = board.getBoard();				
					
					// remove neighbours from the board (10 x 20 cells)
					for ( int i = 0 ; i < Offsets.NEIGHBOR_OFFSETS.length; ++ i )
					{
						int x, y;

						// Each Offsets.NEIGHBOR_OFFSETS entry is a column and row offset from the
						// landing cell; cells outside the 10 by 20 board are skipped.
						x = col + Offsets.NEIGHBOR_OFFSETS[ i ][ 0 ];
						y = row + Offsets.NEIGHBOR_OFFSETS[ i ][ 1 ];

						// valid square
						if ( x >= 0 && x < 10 && 
							 y >= 0 && y < 20 ) 
						{
							final int position = y * 10 + x;						    			
							final byte blockType = blocks[ position ];							
							
							if ( blockType != 0 )
							{	
								// tile 44 is also tracked by the current stage
								if ( blockType == 44 )
								{
									// A tile 44 can only be removed while the current board stage
									// is a ChainStage, since the cast would fail otherwise.
									final ChainStage chain = ( ChainStage )( BoardStage.getCurrent() );						
									chain.removeMarker( position );
								}
									
		    					// flag removal
		    					blocks[ position ] = 0;
							}
						}

					}	

					Resources.playSoundEffect ( 16 ) ;					
				}
				break;
				
			case 4:
				if ( isFinished() )
				{
					step = 6;
				}
				break;
				
			case 6:
				board.setState( 1 );
				step = 7;
				
				// With state set to 3, later updates fall through the outer switch, which only
				// handles state 2.
				state = 3;
				super.reset();
				break;
			}
			break;
		}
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
		// A row below 0 is tested as row 0, so the floor is checked against the bottom row's
		// contents.
		if (row < 0) row = 0;

		// break if spot is occupied
		if ( board.getCell( col, row ) != 0 ) return false;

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

		lockPiece();				
	}
	
	/*
	 * Stage locking
	 */
	private void lockPiece()
	{
		playAnim( 16, this.col, this.row, true );
		setSpeed( 100 );
		
		// delay before locking in
		this.timer = 50;
		this.step = 3;
	}	

	/*
	 * Tick event
	 */	
	public final void tick()
	{
		// move down until hitting stack, then stop
		if ( this.step == 1 && !canOccupy( this.col, this.row - 1 ) ) 
		{
			// Locks the block as soon as the cell below is taken, independently of update.
			lockPiece();
		}
	}		
}
