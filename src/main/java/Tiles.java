/*
 * Supplies piece codes 1 to 7 from shuffled bags of seven. The 14-entry queue holds two bags, and
 * next reads from it. On reaching index 11, next shifts the second bag into the first half and
 * draws a fresh bag behind it, so peek's three-piece look-ahead stays inside the queue. snapshot
 * and restore let the queue and position be saved and reloaded.
 */
import java.util.Random;

/*
 * Tetris piece lists
 */
public final class Tiles
{
	/*
	 * Internal piece list & piece queue
	 */
	private int[] bag, queue;
	private int position;
	
	/*
	 * Constructor
	 */
	public Tiles( )
	{
		this.bag = new int[ 7 ];
		this.queue = new int[ 14 ];
		this.position = 0;
	}
	
	/*
	 * Fill queue and bag
	 */
	public final void reset( boolean canStartWithTetromino )
	{
		// The position is rewound only when canStartWithTetromino is true, inside shuffleBag; with
		// false the old position is kept.
		fillQueue( canStartWithTetromino );
	}
	
	/*
	 * Return piece index position in queue
	 */
	public final int getPosition()
	{
		return this.position;
	}
	
	/*
	 * Get next piece type in sequence
	 */
	public final int next()
	{
		final int result = this.queue[ this.position++ ];

		// refill queue once position reaches end of list
		if ( this.position == 14 )
		{
			// Reached only when restore has left position at 11 or above, because next otherwise
			// rewinds at 11.
			fillQueue( false );
			this.position = 0;
		}

		// if position reaches second half, then reshuffle the bag and make its content available in the second half.
		if ( this.position == 11 )
		{
			shuffleBag( false );

			// swap second half of table with bag
			for ( int i = 0; i < 7; ++ i )
			{
				this.queue[ i ] = this.queue[ i + 7 ];
			}
			for ( int i = 0; i < 7; ++ i )
			{
				this.queue[ i + 7 ] = this.bag[ i ];
			}
			// Moving the second half down by 7 puts the next piece, formerly at 11, at 11 - 7 = 4.
			this.position = 4;
		}

		return result;
	}

	/*
	 * Peek at next piece type in sequence
	 */
	public final int peek( int step )
	{
		// Steps 0 to 2 read ahead from the current position; any larger step returns 0.
		if ( step < 3 ) return this.queue[ this.position + step ];
		return 0;
	}
	
	/*
	 * Copy and return queue as bytes
	 */
	public final byte[] snapshot()
	{	
		byte[] copy = new byte[ this.queue.length ];
		
		for ( int i = 0; i < this.queue.length; ++ i )
		{
			copy[ i ] = ( byte )( this.queue[ i ] );
		}
		return copy;
	}

	/*
	 * Resuffle piece queue
	 */
	private void fillQueue( boolean canStartWithTetromino )
	{
		// refill the queue
		shuffleBag( canStartWithTetromino );

		// copy into the first 7 entries
		for ( int i = 0; i < 7; ++ i )
		{
			this.queue[ i ] = this.bag[ i ];
		}

		// refill the next 7
		shuffleBag( false );

		for ( int i = 0; i < 7; ++ i )
		{
			this.queue[ 7 + i ] = this.bag[ i ];
		}
	}

	/*
	 * Reshuffle the piece bag
	 */
	private void shuffleBag( boolean canStartWithTetromino )
	{
		int startPos = 0;

		// initialise the piece bag
		for ( int i = 0; i < 7; ++ i )
		{
			// The bag starts as 1 to 7 in order, so every bag holds each code exactly once.
			this.bag[ i ] = i + 1;
		}

		// optionally force the first piece to one of SHAPE_CODES
		if ( canStartWithTetromino )
		{
			this.position = 0;
			this.bag[ startPos ] = Tiles.SHAPE_CODES[ Math.abs( RANDOM.nextInt() ) % Tiles.SHAPE_CODES.length ];
			// The slot that held the chosen code takes the 1 it displaced, so choosing 6 gives 6,
			// 2, 3, 4, 5, 1, 7.
			this.bag[ this.bag[ startPos ] - 1 ] = 1;
			startPos += 1;
		}

		// do the swapsliding to randomise the piece order
		for ( int i = startPos; i < 7; ++ i )
		{
			// swapPos is always 1 to 6, so once startPos is 1 the forced first code never moves.
			final int swapPos = 1 + Math.abs( RANDOM.nextInt() + i ) % 6;

			// swap
			int temp = this.bag[ i ];
			this.bag[ i ] = this.bag[ swapPos ];
			this.bag[ swapPos ] = temp;
		}
	}
	
	/*
	 * Restore piece list
	 */
	public final void restore( byte[] bytes, int position )
	{	
		for ( int i = 0; i < this.queue.length; ++ i )
		{
			// bytes must hold at least 14 entries as produced by snapshot, paired with the
			// getPosition value taken at the same time.
			this.queue[ i ] = bytes[ i ];
		}
		
		this.position = position;
	}	

	/*
	 * Return a random piece code (1 to 7) different from the given one
	 */
	public static byte randomPieceExcept( int exceptPieceCode )
	{
		int random;

		// % 7 lies in -6 to 6, so abs plus 1 gives 1 to 7; an excluded code outside that range is
		// simply never hit.
		while ( ( random = Math.abs( RANDOM.nextInt() % 7 ) + 1 ) == exceptPieceCode )
		{
			// do nothing
		}

		return ( byte )( random );
	}	

	//////////////////
	// PRIVATES   //
	//////////////////
	private static Random RANDOM = new Random( );

	/*
	 * Piece codes that may open a freshly filled queue
	 */
	private static final int[] SHAPE_CODES = { 3, 6, 7, 4 };
}
