/*
 * Runs a board stage where three mine cells must be cleared within a piece limit. restart loads
 * the layout and records where tile 33 sits. tick then moves each mine up under the lowest block
 * above it or, once nothing is above, removes it and starts an explosion effect. paint draws
 * markers and effects at the mines' screen positions. The stage ends cleared when all mines are
 * gone, and failed when the field finishes or the piece count passes the limit.
 */
import javax.microedition.lcdui.Graphics;

public final class MineStage extends BoardStage
{
	/** 
	 * Array of locations of mines
	 */
	int[] mineCells;

	/**
	 * Per-column flags, reset on restart
	 */
	boolean[] pinnedColumns;
	
	/**
	 * bomb explosion effect
	 */
	private Animator[] effects;		
	/**
	 * The slot where the search for a free effect starts; it only grows during play and returns to
	 * 0 on restart.
	 */
	private int effectIndex;

	/**
	 * Remaining number of mines to clear, and time limit (in terms of pieces)
	 */
	private int remainingMines;
	/**
	 * Copied from pieceLimit on restart, so the limit stays fixed for the whole run.
	 */
	private int timeLimit;
	
	/**
	 * Player score
	 */
	private int score;
	
	
	/*
	 * Constructor
	 */
	public MineStage( Field field )
	{
		super( field );

		effects = new Animator[ 3 ];
		effectIndex = 0;		
		
		initData();
	}

	/*
	 * Allocate stage data
	 */
	protected final void initData()
	{
		super.initData();
		
		mineCells = new int[ 3 ];
		
		pinnedColumns = new boolean[ 10 ];
	}

	/*
	 * Enter stage
	 */
	public final void restart()
	{
		/**
		 * Reset board and board layout data
		 */
		super.enter( true );
	
		/**
		 * Initialize
		 */
		remainingMines = 3;
		timeLimit = pieceLimit;

		/**
		 * Set the board
		 */
		field.setBoard( layout );
		
		// The layout must hold at most three tile-33 cells, the size of mineCells; remainingMines
		// also assumes three.
		int k = 0;
		for ( int i = 0; i < layout.length; ++ i )
		{
			// tile 33 marks a mine
			if ( layout[ i ] == 33 )
			{
				mineCells[ k ++ ] = i;
			}
		}

		clearPinnedColumns();
		
		/**
		 * Leave no effects lying around
		 */
		for ( int i = 0; i < effects.length; ++ i ) effects[ i ] = null;
		effectIndex = 0;

		/**
		 * Start game
		 */
		field.start( mode );
	}
	
	/*
	 * Reset column flags
	 */
	public final void clearPinnedColumns()
	{
		for ( int i = 0; i < pinnedColumns.length; ++ i )
		{
			pinnedColumns[ i ] = false;
		}		
	}	

	/*
	 * Stage drawing
	 */
	public final void paint( Graphics g )
	{			
		/**
		 * Draw mine markers
		 */
		for ( int i = 0; i < mineCells.length; ++ i )
		{
			if ( mineCells[ i ] != -1 )
			{
				// The cell index is row * 10 + column, with row 0 at the bottom; cell 53 is column
				// 3, row 5 and draws at (29 + 21, 12 + 14 * 7) = (50, 110).
				final int x = mineCells[ i ] % 10;
				final int y = mineCells[ i ] / 10;
				
				Resources.sprites[ 27 ].drawFrame( g, 9, 29 + x * 7, 12 + ( 19 - y ) * 7, 0 );
			}
		}
		
		/**
		 * Draw bomb explosion effects
		 */
		for ( int i = 0; i < effects.length; ++ i )
		{
			if ( effects[ i ] != null ) effects[ i ].draw( g, 0 );
		}
	}


	/*
	 * Game timer tick logic
	 */
	public final void tick()
	{
		/**
		 * Skip ticking if the board has been finished.
		 */
		if ( finished ) return;
		
		/**
		 * Track score
		 */
		score = field.getNormalScore();
		

		final byte[] b = field.getBoard();
		
		// check each mine
		for ( int i = 0; i < mineCells.length; ++ i )
		{			
			// mine exists
			if ( mineCells[ i ] != -1 )
			{
				// x,y coords (10 columns, 20 rows)
				final int x = mineCells[ i ] % 10;
				final int y = mineCells[ i ] / 10;				

				// find the first non-empty tile above the mine in this column
				int gy;
				// Scans upward from the row above the mine; gy ends on the first filled cell, or
				// at 20 if the column above is empty.
				for ( gy = y + 1; gy < 20 && b[ gy * 10 + x ] == 0; ++ gy )
				{
				}

				if ( gy == 20 ) 
				{
					// if the column above is empty, then clear the mine
					Resources.playSoundEffect( 21 );
					
					// Writes go straight into the array returned by getBoard, and -1 marks the
					// slot as cleared for paint and later ticks.
					b[ mineCells[ i ] ] = 0;
					mineCells[ i ] = -1;
					
					// decrease remaining count - indicate one more cleared
					remainingMines -= 1;

					
					//
					// add effects for the bomb explosion
					//
									
					// Skips occupied slots from effectIndex on; if no slot is left the explosion
					// is not shown, but the mine still counts as cleared.
					while ( effects[ effectIndex ] != null && effectIndex < 3 ) 
					{
						effectIndex ++;
					}

					if ( effectIndex < effects.length )
					{
						effects[ effectIndex ] = new Animator( 
							  Resources.sprites[ 27 ],
							  29 + ( x * 7 ),
							  12 + ( ( 19 - y ) * 7 ) );

						// effect animation
						final Animator e = effects[ effectIndex ];

						final int iconAnim;
						final int iconFrame;
						final int frameDelay;

		    			iconAnim = 14;
		    			iconFrame = 0;
		    			frameDelay = 150;
						
						e.setAnimation( iconAnim );
						e.setFrame(  iconFrame );
						e.setSpeed( frameDelay );		
					}      				
				}
				else if ( -- gy > y )
				{
					// move the mine to the last empty tile below the occupied one
					b [ mineCells[ i ] ] = 0;

					// The mine rises to the empty cell just under the block above. A mine at row 2
					// with rows 3 and 4 empty and a block at row 5 moves to row 4; with a block at
					// row 3 it stays.
					final int pos = gy * 10 + x;
					mineCells[ i ] = pos;
					b [ pos ] = 33;		
				}
			}
		}
		
		/**
		 * Mission achieved once all mines are cleared
		 */
		if ( remainingMines == 0 )
		{
			finished = true; // level finished
			cleared = true; // level cleared

			// set star rating			
			rating = 1;
			// The higher threshold is checked first: with example thresholds of 5000 and 2000, a
			// score of 3000 earns 2 stars and 6000 earns 3.
			if ( score > this.scoreThresholds[ 0 ] )
			{					
				rating = 3;
			}
			else if ( score > this.scoreThresholds[ 1 ] )
			{					
				rating = 2;
			}									
		}
		/**
		 * Level failed (game over or out of pieces before mission achieved)
		 */
		else if ( field.isFinished() || 
				( field.getPieceCount() > this.timeLimit ) )
		{
			// Reached only while a mine remains, when the field has finished or more pieces were
			// placed than timeLimit allows.
			finished = true;
		}		
		
		// update effects if active
		// Effects advance only while the stage is unfinished, since tick returns at the top once
		// finished is set; an effect is dropped on the tick that finds it on its last frame.
		for ( int i = 0; i < effects.length; ++ i )
		{
			if ( effects[i] != null )
			{
				// effect finished -> remove it
				if ( effects[i].isLastFrame() ) 
				{
					effects[i] = null;
				}
				// otherwise update effect
				else 
				{
					effects[i].update();
				}
			}
		}		
	}

	/*
	 * Return star rating in terms of game score
	 */
	public final int getRating()
	{
		//
		// Track score
		//
		int score = this.score;

		//
		// Award level rating
		//
		int rating = 1;
		// Uses the score cached by the last tick, with the same thresholds as the rating set in
		// tick.
		if ( score > this.scoreThresholds[ 0 ] )
		{
			rating = 3;
		}
		else if ( score > this.scoreThresholds[ 1 ] )
		{
			rating = 2;
		}

		return rating;
	}
	
	/*
	 * Return number of pieces remaining before time runs out
	 */
	public final int getRemaining()
	{		
		// Goes negative once the piece count exceeds the limit: a limit of 50 with 52 pieces gives
		// -2.
		return timeLimit - field.getPieceCount();
	}	
	
	/*
	 * Return score
	 */
	public final int getScore()
	{
		return score;
	}
}
