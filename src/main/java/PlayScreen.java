/**
 * Main game stage: starts or resumes a game and keeps its scores
 * and statistics.
 */
public final class PlayScreen extends BoardStage
{	
	/** starting level */
	private int startLevel;
	
	/**
	 * Normal plus bonus score pending to be stored (-1 if none)
	 */
	int pendingScore;

	/**
	 * Total score at the last update
	 */
	int totalScore;

	
	/*
	 * Constructor
	 */
	public PlayScreen( Field field ) 
	{
		super( field );

		startLevel = 0;

		// clear high score record
		pendingScore = -1;
		// -1 means no score is waiting to be stored; storeState skips negative values.
		totalScore = 0;
	}

	/**
	 * Enter stage
	 */
	public final void enter( boolean restoreBackup )
	{
		/**
		 * Reset board and board layout data from level files
		 */
		super.enter( restoreBackup );

		// true starts a fresh game and saves its starting state; false rebuilds an interrupted
		// game from StatisticsStore.
		if ( restoreBackup )
		{
			/**
			 * Start from level zero or from the saved level
			 */
			if ( Resources.tutorialChosen )
			{
				// A game started in this session begins at level 0; otherwise it uses the level
				// saved in StatisticsStore.
				startLevel = 0;
			}
			else
			{
				startLevel = StatisticsStore.getStartLevel();
			}

			/**
			 * Reset the level statistics and restore the best line score
			 */
			field.reloadStatistics();
			// Row 0 of the statistics is cleared, and the best line score is loaded back from
			// storage.
			field.clearStatistics( 0 );
			field.setLineScore( StatisticsStore.getLineScore() );
			field.enableSwap();
			field.setLevel( startLevel );
			
			/**
			 * Backup the starting game data
			 */
			storeState();
		}
		else
		{
			/**
			 * Resume from saved backup
			 */
			field.setElapsedTicks( StatisticsStore.getElapsedTicks() );

			/**
			 * Restore scores
			 */
			field.setNormalScore( StatisticsStore.getNormalScore() );
			field.setBonusScore( StatisticsStore.getBonusScore() );
			field.setLineScore( StatisticsStore.getLineScore() );

			//
			// Restore current game backup
			//
			field.setBoard( StatisticsStore.getBoard() );
			field.setBonusState( StatisticsStore.getBonusState() );
			field.setLevel( StatisticsStore.getLevel() );
			startLevel = StatisticsStore.getStartLevel();					
			field.setStatistics( StatisticsStore.getStatistics() );
			field.setTotalLines( StatisticsStore.getTotalLines() );	
			// The stored type is the unrotated shape; the rotation is reapplied below from the
			// stored count.
			field.getCurrentPiece().setShape(  ( byte ) StatisticsStore.getPieceType() );
			field.setPiecePosition( StatisticsStore.getPieceX(), StatisticsStore.getPieceY() );
			field.setRotationCount( ( byte )StatisticsStore.getRotationCount() );
			field.setRotation( ( byte )StatisticsStore.getRotation() );		
			field.setGhostPosition( StatisticsStore.getGhostX(), StatisticsStore.getGhostY() );
			field.getHeldPiece().setShape(  ( byte ) StatisticsStore.getHeldPieceType() );
			field.setSwapAllowed( StatisticsStore.isSwapAllowed() );		
			
            // rotate a shape without changing it's position (recovers shape prior to saving)
    		final int pieceX = field.getPieceX();
    		final int pieceY = field.getPieceY();    	
    		
    		// Positive counts rotate clockwise and negative ones counterclockwise, once per unit,
    		// so a count of -2 gives two counterclockwise turns; fixed shapes are left as they
    		// are.
    		int nRotations = field.getRotationCount();

			Tilemap piece = field.getCurrentPiece();
			for ( int i = 0; i < Math.abs( nRotations ); ++ i )
			{
				if ( !piece.isFixed() )
				{
					piece = ( nRotations > 0 ? piece.rotatedClockwise() : piece.rotatedCounterClockwise() );
				}
			}    		
    		
			// The position read before the swap is set again after it, so the rebuilt piece keeps
			// its saved coordinates.
			field.setCurrentPiece( piece );
			field.setPiecePosition( pieceX, pieceY );			

		
			/**
			 * Restore piece list
			 */
			Tilemap.getTiles().restore( StatisticsStore.getPieceQueue(), StatisticsStore.getQueuePosition() );
		}	

		/**
		 * Next level line target
		 */
		final int nextTarget = Field.levelThreshold( field.getLevel() );

		// The line target follows the current level, whether it was set fresh or restored.
		field.setNextLevelLines( nextTarget );

		// the swap key works from here on
		field.enableSwap();
		field.start( mode );
		
		// no pending scores to post yet
		this.pendingScore = -1;
	}


	/**
	 * Game timer tick logic
	 */
	public final void tick()
	{
		// Only the game-over path does work here; while the field is running, tick changes
		// nothing.
		if ( field.isFinished() )
		{
			/**
			 * Game over
			 */
			this.finished = true; // level finished
			// saveProgress below runs updateBest again. By then the line score equals the current
			// score, so the second call writes nothing further to storage.
			this.cleared = false;

			// check and post pending score
			updateBest();

			/**
			 * Store elapsed time
			 */
			StatisticsStore.setElapsedTicks( field.getElapsedTicks() );

			/**
			 * Update max. cleared level
			 */
			final int level = field.getLevel();
			// Only a strictly higher level replaces the stored maximum.
			if ( level > field.getMaxLevel() )
			{
				field.setMaxLevel( level );
			}			
	
			/**
			 * Save progress of the finished game
			 */
			saveProgress( true );
		}
	}

	/**
	 * Stage animation
	 */
	public final void animate()
	{
		super.animate();
	}
	

	private void updateBest( )
	{
		final int lastScore = field.getLineScore();
		// Normal plus bonus is compared with the stored line score. For example, 900 + 400 = 1300
		// beats a line score of 1200 and becomes the new best, together with the current elapsed
		// ticks.
		final int currentScore = field.getNormalScore() + field.getBonusScore() ;

		/**
		 * The current score is greater than best scores?
		 */
		this.totalScore = field.getTotalScore();
		// Set on every call, whether or not the score beat the best.
		this.pendingScore = currentScore;

		// A tie keeps the old best and its time.
		if ( lastScore < currentScore )
		{
			// set new best score and the time elapsed
			field.setLineScore( currentScore );
			field.setLastTime( field.getElapsedTicks() );

			StatisticsStore.setLineScore( field.getLineScore() );
			StatisticsStore.setLastTime( field.getLastTime() );
		}
	}

	/**
	 * Update and store statistics of game progress
	 */
	public final void saveProgress( boolean gameFlag )
	{
		// check and post pending score
		updateBest();    	

		// row 0 holds the current statistics, row 1 the best ones
		int[][] stats = field.getStatistics();

		/**
		 * Track the level reached
		 */
		final int level = field.getLevel();
		// The level is recorded only once it is above the starting level.
		if( level > this.startLevel )
		{
			stats[ 0 ][ 2 ] = level;
		}

		/**
		 * Set high score in normal mode
		 */
		stats[ 0 ][ 0 ] = field.getNormalScore();

		/**
		 * Check if high score set and set it as max score
		 */
		if ( stats[ 0 ][ 0 ] > stats[ 1 ][ 0 ] )
		{
			stats[ 1 ][ 0 ] = stats[ 0 ][ 0 ];
		}

		/*************
		 * Update total score in extended mode
		 */
		if ( field.isExtendedMode() )
		{
			// update high total score
			stats[ 0 ][ 1 ] = field.getTotalScore();

			// Total score is tracked only in extended mode, so column 1 keeps its old value
			// otherwise.
			if ( stats[ 0 ][ 1 ] > stats[ 1 ][ 1 ] )
			{
				stats[ 1 ][ 1 ] = stats[ 0 ][ 1 ];
			}
		}		
	
		/**
		 * Check and update the best value of each statistic
		 */
		for ( int i = 0; i < 16; ++ i )
		{
			// Each row must have at least 16 entries. This pass also covers columns 0 and 1 again,
			// and only strictly larger current values replace the best.
			if( stats[ 0 ][ i ] > stats[ 1 ][ i ] )
			{
				stats[ 1 ][ i ] = stats[ 0 ][ i ];
			}
		}		
		
		
		/**
		 * Reset the current statistics and leave the old ones
		 */
		if ( field.isFinished() )
		{
			// Row 0 is cleared before persistStatistics runs, while the best row already holds any
			// improvements made above.
			field.clearStatistics( 0 );
		}
		
		/**
		 * Store data out
		 */		
		field.persistStatistics( gameFlag );
		
		if ( gameFlag )
		{
			// gameFlag clears row 0 again after storing, so the next game starts its current
			// statistics from zero.
			field.clearStatistics( 0 );
		}				
	}

	/**
	 * Backup game data for immediate saving while inside game
	 */
	public final void storeState()
	{
		//
		// Backup the normal score
		//
		StatisticsStore.setNormalScore( field.getNormalScore() );

		//
		// Backup line bonus score
		//
		StatisticsStore.setBonusScore( field.getBonusScore() );

		//
		// Backup pending score
		//
		if ( this.pendingScore >= 0 ) 
		{
			StatisticsStore.setPendingScore( pendingScore );
		}	
		
		//
		// Backup game time elapsed
		//
		StatisticsStore.setElapsedTicks( field.getElapsedTicks() );

		//
		// Backup specials
		//
		StatisticsStore.setBonusState( field.getBonusState() );

		//
		// Backup level stats
		//
		StatisticsStore.setLevel( field.getLevel() );
		// startLevel is saved with the level, so a resumed game compares against the level it
		// began at.
		StatisticsStore.setStartLevel( startLevel );

		//
		// Backup stuff during play (game board)
		//
		StatisticsStore.setBoard( field.getBoard() );
		StatisticsStore.setTotalLines( field.getTotalLines() );
		StatisticsStore.setPieceType( field.getCurrentPiece().getShape() );
		StatisticsStore.setPieceX( field.getPieceX() );
		StatisticsStore.setPieceY( field.getPieceY() );

		// rotations & ancillary rotation data
		StatisticsStore.setRotationCount( field.getRotationCount() );
		StatisticsStore.setRotation( field.getRotation() );

		StatisticsStore.setGhostX( field.getGhostX() );
		StatisticsStore.setGhostY( field.getGhostY() );		

		StatisticsStore.setHeldPieceType( field.getHeldPiece().getShape() );
		
		StatisticsStore.setSwapAllowed( field.isSwapAllowed() );

		/**
		 * Backup current game piece list + position
		 */
		StatisticsStore.setPieceQueue( Tilemap.getTiles().snapshot() );
		// Queue and position are saved together, since restore in enter needs both to resume the
		// same piece order.
		StatisticsStore.setQueuePosition( Tilemap.getTiles().getPosition() );
	}
	
}
