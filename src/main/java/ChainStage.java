/*
 * Runs a board stage (mode 3) where marker cells (tile 44) of the layout fill a gauge. restart
 * loads the layout and records where the markers sit. Field reports each marker a row clear takes
 * away (removeMarker) or moves one row down (moveMarker), and the bomb reports the markers it
 * blows up; each removed marker adds one to the progress. Field also reports every locked piece,
 * and pieces that clear rows one after another make a clearing streak. The stage ends cleared when
 * the progress reaches the goal, and failed when the field finishes or the piece count passes
 * the limit.
 */
import javax.microedition.lcdui.Graphics;

public final class ChainStage extends BoardStage
{
	/**
	 * Board cells of the markers, -1 once removed
	 */
	private int[] markers;

	/**
	 * Markers removed so far
	 */
	private int progress;

	/**
	 * Pieces in a row that cleared rows
	 */
	private int streak;


	/*
	 * Constructor
	 */
	public ChainStage( Field field )
	{
		super( field );

		initData();
	}

	/*
	 * Enter stage
	 */
	public final void restart()
	{
		super.restart();

		progress = 0;
		streak = 0;

		// tile 44 marks a marker
		int n = 0;
		for ( int i = 0; i < layout.length; ++ i )
		{
			if ( layout[ i ] == 44 ) ++ n;
		}

		markers = new int[ n ];

		n = 0;
		for ( int i = 0; i < layout.length; ++ i )
		{
			if ( layout[ i ] == 44 ) markers[ n ++ ] = i;
		}
	}

	/*
	 * The marker at cell is gone; a cell no marker holds is ignored
	 */
	public final void removeMarker( int cell )
	{
		for ( int i = 0; i < markers.length; ++ i )
		{
			if ( markers[ i ] == cell )
			{
				markers[ i ] = -1;
				progress += 1;
				return;
			}
		}
	}

	/*
	 * The marker one row above cell moves down into it
	 */
	public final void moveMarker( int cell )
	{
		for ( int i = 0; i < markers.length; ++ i )
		{
			if ( markers[ i ] == cell + 10 )
			{
				markers[ i ] = cell;
				return;
			}
		}
	}

	/*
	 * The last piece cleared rows: the streak grows
	 */
	public final void onRowsCleared()
	{
		streak += 1;
	}

	/*
	 * The last piece locked without clearing: the streak ends
	 */
	public final void onPieceLocked()
	{
		streak = 0;
	}

	/*
	 * Two or more clearing pieces in a row
	 */
	public final boolean isBonusActive()
	{
		return streak > 1;
	}

	public final int getProgress()
	{
		return progress;
	}

	/*
	 * Game timer tick logic
	 */
	public final void tick()
	{
		if ( finished ) return;

		if ( progress >= getGoal() )
		{
			finished = true;
			cleared = true;
		}
		else if ( field.isFinished() || field.getPieceCount() > pieceLimit )
		{
			finished = true;
		}
	}

	/*
	 * Stage drawing: the live markers
	 */
	public final void paint( Graphics g )
	{
		for ( int i = 0; i < markers.length; ++ i )
		{
			if ( markers[ i ] != -1 )
			{
				final int x = markers[ i ] % 10;
				final int y = markers[ i ] / 10;

				Resources.sprites[ 27 ].drawFrame( g, 10, 29 + x * 7, 12 + ( 19 - y ) * 7, 0 );
			}
		}
	}
}
