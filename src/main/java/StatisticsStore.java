/*
 * Everything the game keeps between runs, held in static fields and written as one record (record 1)
 * of one RecordStore: the settings, the level ratings and star count, the start level, the
 * statistics table (row 0 the current game, row 1 the best values, row 2 the totals), the best line
 * score, and the unfinished marathon game. Setters change memory only; save() writes the record.
 * The record is a fixed sequence of DataOutputStream values; a missing or short record leaves the
 * defaults for whatever it lacks, and RMS failures are ignored. The high-score table is fixed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class StatisticsStore
{
	private static final String STORE_NAME = "blocks";

	/*
	 * Settings and progress
	 */
	private static int language;
	private static boolean soundEnabled;
	private static boolean ghostEnabled;
	private static boolean tutorialPending;
	private static boolean firstGameDone;
	private static boolean unlockNoticeShown;
	private static int starCount;
	private static final byte[] levelRatings = new byte[ 100 ];
	private static int startLevel;

	/** The statistics table; load() hands out this very array, so it is filled in place */
	private static final int[][] statistics = new int[ 3 ][ 16 ];
	private static boolean loaded = false;

	/*
	 * Best line score, the time it was set, and the last score waiting to be posted
	 */
	private static int lineScore;
	private static long lastTime;
	private static int pendingScore;

	/*
	 * The saved marathon game
	 */
	private static int normalScore;
	private static int bonusScore;
	private static long elapsedTicks;
	private static int bonusState;
	private static int level;
	private static int totalLines;
	private static final byte[] board = new byte[ 400 ];
	private static int pieceType;
	private static int pieceX;
	private static int pieceY;
	private static int rotationCount;
	private static int rotation;
	private static int ghostX;
	private static int ghostY;
	private static int heldPieceType;
	private static boolean swapAllowed;
	private static final byte[] pieceQueue = new byte[ 14 ];
	private static int queuePosition;

	/*
	 * Fixed high-score table, best first
	 */
	private static final String[] NAMES = { "ALEX", "BEA", "CARL", "DORA", "EMIL", "FAYE", "GUS" };
	private static final byte[] HIGH_SCORE_NAMES = { 0, 1, 2, 3, 4, 5, 6 };
	private static final int[] HIGH_SCORES = { 100000, 75000, 50000, 30000, 20000, 10000, 5000 };
	private static final long[] HIGH_SCORE_TIMES = { 1800000L, 1500000L, 1200000L, 900000L, 600000L, 420000L, 240000L };

	static
	{
		setDefaults();
	}

	private StatisticsStore()
	{
	}

	/*
	 * Values of a first run
	 */
	private static void setDefaults()
	{
		language = -1;
		soundEnabled = true;
		ghostEnabled = true;
		tutorialPending = true;
		firstGameDone = true;
		unlockNoticeShown = false;
		starCount = 0;
		for ( int i = 0; i < 100; ++ i )
		{
			levelRatings[ i ] = 0;
		}
		levelRatings[ 0 ] = 1;
		startLevel = 0;
		for ( int row = 0; row < 3; ++ row )
		{
			for ( int i = 0; i < 16; ++ i )
			{
				statistics[ row ][ i ] = 0;
			}
		}
		lineScore = 0;
		lastTime = 0L;
		pendingScore = -1;
		normalScore = 0;
		bonusScore = 0;
		elapsedTicks = 0L;
		bonusState = 0;
		level = 0;
		totalLines = 0;
		for ( int i = 0; i < 400; ++ i )
		{
			board[ i ] = 0;
		}
		pieceType = 0;
		pieceX = 0;
		pieceY = 0;
		rotationCount = 0;
		rotation = 0;
		ghostX = 0;
		ghostY = 0;
		heldPieceType = 0;
		swapAllowed = true;
		for ( int i = 0; i < 14; ++ i )
		{
			pieceQueue[ i ] = 0;
		}
		queuePosition = 0;
	}

	/*
	 * Reads the record, the defaults first so that a short record keeps them for what it lacks
	 */
	public static void reloadStatistics()
	{
		setDefaults();
		loaded = true;

		byte[] data = null;
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore( STORE_NAME, false );
			if ( store.getNumRecords() > 0 )
			{
				data = store.getRecord( 1 );
			}
		}
		catch ( Exception e )
		{
			// no store yet, or unreadable: the defaults stay
		}
		close( store );

		if ( data == null )
		{
			return;
		}

		DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
		try
		{
			language = in.readByte();
			soundEnabled = in.readBoolean();
			ghostEnabled = in.readBoolean();
			tutorialPending = in.readBoolean();
			firstGameDone = in.readBoolean();
			unlockNoticeShown = in.readBoolean();
			starCount = in.readInt();
			in.readFully( levelRatings );
			startLevel = in.readInt();
			for ( int row = 0; row < 3; ++ row )
			{
				for ( int i = 0; i < 16; ++ i )
				{
					statistics[ row ][ i ] = in.readInt();
				}
			}
			lineScore = in.readInt();
			lastTime = in.readLong();
			pendingScore = in.readInt();

			normalScore = in.readInt();
			bonusScore = in.readInt();
			elapsedTicks = in.readLong();
			bonusState = in.readInt();
			level = in.readInt();
			totalLines = in.readInt();
			in.readFully( board );
			pieceType = in.readByte();
			pieceX = in.readInt();
			pieceY = in.readInt();
			rotationCount = in.readInt();
			rotation = in.readInt();
			ghostX = in.readInt();
			ghostY = in.readInt();
			heldPieceType = in.readByte();
			swapAllowed = in.readBoolean();
			in.readFully( pieceQueue );
			queuePosition = in.readInt();
		}
		catch ( Exception e )
		{
			// short record: the rest keeps its defaults
		}
	}

	/*
	 * Writes everything into record 1
	 */
	public static void save()
	{
		RecordStore store = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );

			out.writeByte( language );
			out.writeBoolean( soundEnabled );
			out.writeBoolean( ghostEnabled );
			out.writeBoolean( tutorialPending );
			out.writeBoolean( firstGameDone );
			out.writeBoolean( unlockNoticeShown );
			out.writeInt( starCount );
			out.write( levelRatings );
			out.writeInt( startLevel );
			for ( int row = 0; row < 3; ++ row )
			{
				for ( int i = 0; i < 16; ++ i )
				{
					out.writeInt( statistics[ row ][ i ] );
				}
			}
			out.writeInt( lineScore );
			out.writeLong( lastTime );
			out.writeInt( pendingScore );

			out.writeInt( normalScore );
			out.writeInt( bonusScore );
			out.writeLong( elapsedTicks );
			out.writeInt( bonusState );
			out.writeInt( level );
			out.writeInt( totalLines );
			out.write( board );
			out.writeByte( pieceType );
			out.writeInt( pieceX );
			out.writeInt( pieceY );
			out.writeInt( rotationCount );
			out.writeInt( rotation );
			out.writeInt( ghostX );
			out.writeInt( ghostY );
			out.writeByte( heldPieceType );
			out.writeBoolean( swapAllowed );
			out.write( pieceQueue );
			out.writeInt( queuePosition );
			out.flush();

			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore( STORE_NAME, true );
			if ( store.getNumRecords() == 0 )
			{
				store.addRecord( data, 0, data.length );
			}
			else
			{
				store.setRecord( 1, data, 0, data.length );
			}
		}
		catch ( Exception e )
		{
			// nothing is saved
		}
		close( store );
	}

	private static void close( RecordStore store )
	{
		if ( store != null )
		{
			try
			{
				store.closeRecordStore();
			}
			catch ( Exception e )
			{
			}
		}
	}

	/*
	 * Statistics table
	 */
	public static int[][] load()
	{
		if ( !loaded )
		{
			reloadStatistics();
		}
		return statistics;
	}

	public static int[][] getStatistics()
	{
		return statistics;
	}

	public static void setStatistics( int[][] values )
	{
		save( values );
	}

	/** Stores the statistics of a finished game */
	public static void save( int[][] values )
	{
		for ( int row = 0; row < 3; ++ row )
		{
			System.arraycopy( values[ row ], 0, statistics[ row ], 0, 16 );
		}
		save();
	}

	/** Stores the statistics of a game still under way */
	public static void saveSession( int[][] values )
	{
		save( values );
	}

	/** Best level reached: column 2 of the best row */
	public static int getBestLevel()
	{
		return statistics[ 1 ][ 2 ];
	}

	/*
	 * Settings
	 */
	public static int getLanguage()
	{
		return language;
	}

	public static void setLanguage( int value )
	{
		language = value;
	}

	/** The sound switch */
	public static boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	public static void setSoundEnabled( boolean value )
	{
		soundEnabled = value;
	}

	/** The ghost (landing preview) switch */
	public static boolean isGhostEnabled()
	{
		return ghostEnabled;
	}

	public static void setGhostEnabled( boolean value )
	{
		ghostEnabled = value;
	}

	public static boolean isTutorialPending()
	{
		return tutorialPending;
	}

	public static void setTutorialPending( boolean value )
	{
		tutorialPending = value;
	}

	/** True while no unfinished marathon game is stored */
	public static boolean isFirstGameDone()
	{
		return firstGameDone;
	}

	public static void setFirstGameDone( boolean value )
	{
		firstGameDone = value;
	}

	public static boolean isUnlockNoticeShown()
	{
		return unlockNoticeShown;
	}

	public static void setUnlockNoticeShown( boolean value )
	{
		unlockNoticeShown = value;
	}

	/*
	 * Level progress
	 */
	public static int getStarCount()
	{
		return starCount;
	}

	public static void setStarCount( int value )
	{
		starCount = value;
	}

	/** Per-level ratings: 0 locked, 1 open, n = n - 1 stars */
	public static byte[] getLevelRatings()
	{
		return levelRatings;
	}

	public static byte getLevelRating( int index )
	{
		return levelRatings[ index ];
	}

	public static void setLevelRating( int index, byte value )
	{
		levelRatings[ index ] = value;
	}

	/** Marathon start level chosen on the start-level screen */
	public static int getStartLevel()
	{
		return startLevel;
	}

	public static void setStartLevel( int value )
	{
		startLevel = value;
	}

	/*
	 * Best line score
	 */
	public static int getLineScore()
	{
		return lineScore;
	}

	public static void setLineScore( int value )
	{
		lineScore = value;
	}

	public static int getBestScore()
	{
		return lineScore;
	}

	public static void setLastTime( long value )
	{
		lastTime = value;
	}

	public static void setPendingScore( int value )
	{
		pendingScore = value;
	}

	/*
	 * Saved marathon game
	 */
	public static int getNormalScore()
	{
		return normalScore;
	}

	public static void setNormalScore( int value )
	{
		normalScore = value;
	}

	public static int getBonusScore()
	{
		return bonusScore;
	}

	public static void setBonusScore( int value )
	{
		bonusScore = value;
	}

	public static long getElapsedTicks()
	{
		return elapsedTicks;
	}

	public static void setElapsedTicks( long value )
	{
		elapsedTicks = value;
	}

	public static int getBonusState()
	{
		return bonusState;
	}

	public static void setBonusState( int value )
	{
		bonusState = value;
	}

	/** Level of the saved game */
	public static int getLevel()
	{
		return level;
	}

	public static void setLevel( int value )
	{
		level = value;
	}

	public static int getTotalLines()
	{
		return totalLines;
	}

	public static void setTotalLines( int value )
	{
		totalLines = value;
	}

	public static byte[] getBoard()
	{
		return board;
	}

	/** Copies the cells, since the caller passes its live board */
	public static void setBoard( byte[] cells )
	{
		System.arraycopy( cells, 0, board, 0, 400 );
	}

	public static int getPieceType()
	{
		return pieceType;
	}

	public static void setPieceType( int value )
	{
		pieceType = value;
	}

	public static int getPieceX()
	{
		return pieceX;
	}

	public static void setPieceX( int value )
	{
		pieceX = value;
	}

	public static int getPieceY()
	{
		return pieceY;
	}

	public static void setPieceY( int value )
	{
		pieceY = value;
	}

	public static int getRotationCount()
	{
		return rotationCount;
	}

	public static void setRotationCount( int value )
	{
		rotationCount = value;
	}

	public static int getRotation()
	{
		return rotation;
	}

	public static void setRotation( int value )
	{
		rotation = value;
	}

	public static int getGhostX()
	{
		return ghostX;
	}

	public static void setGhostX( int value )
	{
		ghostX = value;
	}

	public static int getGhostY()
	{
		return ghostY;
	}

	public static void setGhostY( int value )
	{
		ghostY = value;
	}

	public static int getHeldPieceType()
	{
		return heldPieceType;
	}

	public static void setHeldPieceType( int value )
	{
		heldPieceType = value;
	}

	public static boolean isSwapAllowed()
	{
		return swapAllowed;
	}

	public static void setSwapAllowed( boolean value )
	{
		swapAllowed = value;
	}

	public static byte[] getPieceQueue()
	{
		return pieceQueue;
	}

	public static void setPieceQueue( byte[] queue )
	{
		System.arraycopy( queue, 0, pieceQueue, 0, 14 );
	}

	public static int getQueuePosition()
	{
		return queuePosition;
	}

	public static void setQueuePosition( int value )
	{
		queuePosition = value;
	}

	/*
	 * Fixed high-score table
	 */
	public static byte[] getHighScoreNames()
	{
		return HIGH_SCORE_NAMES;
	}

	public static int[] getHighScores()
	{
		return HIGH_SCORES;
	}

	public static long[] getHighScoreTimes()
	{
		return HIGH_SCORE_TIMES;
	}

	public static String getName( byte index )
	{
		return NAMES[ index ];
	}
}
