/*
 * Base of the board stages. create builds the stage of a level record (mode, level icon, target,
 * goal, limits, star thresholds, special-block flags and the starting rows of the board) or the
 * endless PlayScreen. enter resets the field for a fresh game or a resumed one, restart lays the
 * level's rows on the board and starts play, and tick decides the result of modes 0 and 1: both
 * are won at the target score, mode 0 is lost when the pieces locked in a row without clearing
 * reach the limit, mode 1 when the time limit has passed, and both when the stack tops out.
 * MineStage (mode 2), ChainStage (mode 3) and PlayScreen (mode 4) extend it.
 */
import javax.microedition.lcdui.Graphics;

public class BoardStage
{
	/**
	 * The stage in play, as Field and the special blocks reach it
	 */
	private static BoardStage current;

	/**
	 * The board the stage runs on
	 */
	Field field;

	/**
	 * Game mode handed to Field.start: 0..3 from the level record, 4 for the endless game
	 */
	int mode;

	/**
	 * Set once the stage has ended, and cleared when it ended won
	 */
	boolean finished;
	boolean cleared;

	/**
	 * Stars (1..3) of a cleared stage, set by MineStage
	 */
	int rating;

	/**
	 * Starting board of the level: 40 rows of 10 cells, row 0 at the bottom
	 */
	byte[] layout;

	/**
	 * The level's limit (limits[0]); the piece limit of modes 2 and 3
	 */
	int pieceLimit;

	/**
	 * Scores to beat for 3 stars ([0]) and 2 stars ([1])
	 */
	int[] scoreThresholds;

	/**
	 * Level record values
	 */
	private int levelIcon;
	private int target;
	private int goal;
	private int[] limits;
	private int[] bonusFlags;
	private int[] itemFlags;

	/**
	 * Set when leaving a game should also back up its state
	 */
	private boolean saved;


	/*
	 * Constructor
	 */
	public BoardStage( Field field )
	{
		this.field = field;
		this.mode = 4;

		current = this;
	}

	/*
	 * The endless stage
	 */
	public static BoardStage create( Field field )
	{
		return new PlayScreen( field );
	}

	/*
	 * The stage of a level record: mode 2 a MineStage, mode 3 a ChainStage, modes 0 and 1 the
	 * base stage
	 */
	public static BoardStage create( Field field, byte[] level )
	{
		final BoardStage stage;

		switch ( level[ 0 ] )
		{
			case 2:
				stage = new MineStage( field );
				break;

			case 3:
				stage = new ChainStage( field );
				break;

			default:
				stage = new BoardStage( field );
				stage.initData();
				break;
		}

		// Little-endian record: byte mode, byte icon, int target, int goal, 3 ints limits,
		// 4 ints thresholds, 4 ints bonus flags, 4 ints item flags, 4 unread ints, byte row
		// count (offset 86), then the rows of 10 cells from the bottom one up.
		final ResourceReader r = new ResourceReader( 0 );
		r.data = level;
		r.length = level.length;

		stage.mode = r.readByte();
		stage.levelIcon = r.readByte();
		stage.target = r.readInt();
		stage.goal = r.readInt();

		for ( int i = 0; i < 3; ++ i )
		{
			stage.limits[ i ] = r.readInt();
		}
		stage.pieceLimit = stage.limits[ 0 ];

		for ( int i = 0; i < 4; ++ i )
		{
			stage.scoreThresholds[ i ] = r.readInt();
		}
		for ( int i = 0; i < 4; ++ i )
		{
			stage.bonusFlags[ i ] = r.readInt();
		}
		for ( int i = 0; i < 4; ++ i )
		{
			stage.itemFlags[ i ] = r.readInt();
		}

		// skip the unread ints
		r.position += 16;

		r.readBytes( stage.layout, r.readByte() * 10 );

		return stage;
	}

	/*
	 * The stage in play
	 */
	public static BoardStage getCurrent()
	{
		return current;
	}

	/*
	 * Allocate stage data
	 */
	protected void initData()
	{
		layout = new byte[ 400 ];
		limits = new int[ 3 ];
		scoreThresholds = new int[ 4 ];
		bonusFlags = new int[ 4 ];
		itemFlags = new int[ 4 ];
	}

	/*
	 * Enter stage: a fresh game empties the board, the scores and the piece queue; a resumed one
	 * keeps them for PlayScreen to restore
	 */
	public void enter( boolean fresh )
	{
		field.reset( fresh );

		if ( fresh )
		{
			Tilemap.getTiles().reset( true );
		}

		finished = false;
		cleared = false;
	}

	/*
	 * Start the level again from its layout
	 */
	public void restart()
	{
		enter( true );

		field.setBoard( layout );
		field.start( mode );
	}

	/*
	 * Game timer tick logic (modes 0 and 1)
	 */
	public void tick()
	{
		if ( finished ) return;

		if ( getScore() >= target )
		{
			finished = true;
			cleared = true;
		}
		// top-out, too many pieces without a clear (mode 0) or out of time (mode 1)
		else if ( field.isFinished()
				|| ( mode == 0 && field.getStuckCount() >= limits[ 0 ] )
				|| ( mode == 1 && field.getElapsedTicks() >= limits[ 0 ] * 1000L ) )
		{
			finished = true;
		}
	}

	/*
	 * Stage animation (nothing moves on the base stage)
	 */
	public void animate()
	{
	}

	/*
	 * Stage drawing over the board (nothing on the base stage)
	 */
	public void paint( Graphics g )
	{
	}

	public final int getMode()
	{
		return mode;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final boolean isWon()
	{
		return cleared;
	}

	/*
	 * Leave the stage: the board stops
	 */
	public final void end()
	{
		field.stop();
	}

	public final void setSaved( boolean saved )
	{
		this.saved = saved;
	}

	/*
	 * Store the progress of an unfinished game, and its whole state when it is to be saved
	 */
	public final void storeProgress()
	{
		if ( finished ) return;

		saveProgress( false );

		if ( saved )
		{
			storeState();
		}
	}

	/*
	 * Statistics and game backup: only the endless game keeps them
	 */
	public void saveProgress( boolean gameFlag )
	{
	}

	public void storeState()
	{
	}

	/*
	 * Stars for the score: above thresholds[0] 3, above thresholds[1] 2, else 1
	 */
	public int getRating()
	{
		final int score = getScore();

		if ( score > scoreThresholds[ 0 ] )
		{
			return 3;
		}
		if ( score > scoreThresholds[ 1 ] )
		{
			return 2;
		}
		return 1;
	}

	public int getScore()
	{
		return field.getNormalScore();
	}

	public final int getExtraScore()
	{
		return field.getBonusScore();
	}

	/*
	 * Pieces left before the piece limit (negative once past it)
	 */
	public int getRemaining()
	{
		return pieceLimit - field.getPieceCount();
	}

	public final int getTarget()
	{
		return target;
	}

	public final int getGoal()
	{
		return goal;
	}

	public final int[] getLimits()
	{
		return limits;
	}

	public final int[] getBonusFlags()
	{
		return bonusFlags;
	}

	public final int[] getItemFlags()
	{
		return itemFlags;
	}

	/*
	 * Special blocks the level allows: [0] the helpers (types 0..3), [1] the hazards (types
	 * 4..7); null in the endless game
	 */
	public final int[][] getEffectTypes()
	{
		if ( mode == 4 ) return null;

		final int[][] types = new int[ 2 ][];

		for ( int g = 0; g < 2; ++ g )
		{
			final int[] flags = ( g == 0 ? bonusFlags : itemFlags );

			int n = 0;
			for ( int i = 0; i < 4; ++ i )
			{
				if ( flags[ i ] > 0 ) ++ n;
			}

			types[ g ] = new int[ n ];

			n = 0;
			for ( int i = 0; i < 4; ++ i )
			{
				if ( flags[ i ] > 0 ) types[ g ][ n ++ ] = g * 4 + i;
			}
		}

		return types;
	}

	/*
	 * Level icon, 1-based
	 */
	public final int getLevelIcon()
	{
		return levelIcon;
	}

	/*
	 * Play time as m:ss
	 */
	public final String getPlayTime()
	{
		final int seconds = ( int )( field.getElapsedTicks() / 1000 );
		final int s = seconds % 60;

		return new StringBuffer().append( seconds / 60 ).append( s < 10 ? ":0" : ":" ).append( s ).toString();
	}

	/*
	 * Gauge progress (mode 3)
	 */
	public int getProgress()
	{
		return 0;
	}

	/*
	 * Pieces that may still lock without clearing a row (mode 0)
	 */
	public final int getMoveCount()
	{
		return limits[ 0 ] - field.getStuckCount();
	}

	/*
	 * Seconds left (mode 1)
	 */
	public final int getTimeLeft()
	{
		final int t = limits[ 0 ] - ( int )( field.getElapsedTicks() / 1000 );

		return t < 0 ? 0 : t;
	}

	/*
	 * Mode 0: the last piece cleared rows
	 */
	public boolean isBonusActive()
	{
		return mode == 0 && field.getStuckCount() == 0 && field.getPieceCount() > 1;
	}

	/*
	 * Mode 0: one move left before the limit
	 */
	public final boolean needsHint()
	{
		return mode == 0 && getMoveCount() == 1;
	}
}
