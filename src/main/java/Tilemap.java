/*
 * One piece: its shape code (0 empty, 1 S, 2 Z, 3 I, 4 T, 5 O, 6 J, 7 L) and its four cells as
 * column and row offsets (y up) from the centre cell (0,0). setShape puts the cells in the spawn
 * orientation of ShapeTable.SHAPES; the rotated methods return a turned copy. getDropX and
 * getDropY give the lowest cell of each column the piece covers. The shared Tiles queue deals the
 * shapes, and previewPieces holds one unturned piece per shape for the previews.
 */

/*
 * Falling piece
 */
public final class Tilemap
{
	/*
	 * Shape code and cell offsets
	 */
	private byte shape;
	private int[][] cells;

	/*
	 * Empty piece
	 */
	public Tilemap( )
	{
		this( 0 );
	}

	/*
	 * Piece of the given shape in its spawn orientation
	 */
	public Tilemap( int shape )
	{
		this.cells = new int[ 4 ][ 2 ];
		setShape( ( byte ) shape );
	}

	/*
	 * Make the piece empty
	 */
	public final void clear()
	{
		setShape( ( byte ) 0 );
	}

	/*
	 * True for the empty piece
	 */
	public final boolean isEmpty()
	{
		return this.shape == 0;
	}

	public final int[][] getCells()
	{
		return this.cells;
	}

	public final int getX( int i )
	{
		return this.cells[ i ][ 0 ];
	}

	public final int getY( int i )
	{
		return this.cells[ i ][ 1 ];
	}

	public final byte getShape()
	{
		return this.shape;
	}

	/*
	 * Set the shape and put its cells in the spawn orientation
	 */
	public final void setShape( byte shape )
	{
		this.shape = shape;

		for ( int i = 0; i < 4; ++ i )
		{
			this.cells[ i ][ 0 ] = ShapeTable.SHAPES[ shape ][ i ][ 0 ];
			this.cells[ i ][ 1 ] = ShapeTable.SHAPES[ shape ][ i ][ 1 ];
		}
	}

	/*
	 * Become the next shape of the shared queue
	 */
	public final void takeNext()
	{
		setShape( ( byte ) getTiles().next() );
	}

	public final int getMinX()
	{
		return bound( 0, -1 );
	}

	public final int getMaxX()
	{
		return bound( 0, 1 );
	}

	public final int getMinY()
	{
		return bound( 1, -1 );
	}

	public final int getMaxY()
	{
		return bound( 1, 1 );
	}

	/*
	 * Shift every cell
	 */
	public final void translate( int dx, int dy )
	{
		for ( int i = 0; i < 4; ++ i )
		{
			this.cells[ i ][ 0 ] += dx;
			this.cells[ i ][ 1 ] += dy;
		}
	}

	/*
	 * New piece turned a quarter clockwise: (x,y) becomes (y,-x); this one is unchanged
	 */
	public final Tilemap rotatedClockwise()
	{
		return rotated( 1 );
	}

	/*
	 * New piece turned a quarter counter-clockwise: (x,y) becomes (-y,x); this one is unchanged
	 */
	public final Tilemap rotatedCounterClockwise()
	{
		return rotated( -1 );
	}

	/*
	 * The O keeps its cells when turned
	 */
	public final boolean isFixed()
	{
		return this.shape == 5;
	}

	/*
	 * The T is the shape that scores spins
	 */
	public final boolean isSpinShape()
	{
		return this.shape == 4;
	}

	/*
	 * Column offset of the i-th column (left to right) the piece covers, -5 past the last one
	 */
	public final int getDropX( int i )
	{
		return column( i );
	}

	/*
	 * Row offset of the lowest cell in the i-th column the piece covers, -5 past the last one
	 */
	public final int getDropY( int i )
	{
		final int col = column( i );
		if ( col == NONE )
		{
			return NONE;
		}

		int lowest = Integer.MAX_VALUE;
		for ( int j = 0; j < 4; ++ j )
		{
			if ( this.cells[ j ][ 0 ] == col && this.cells[ j ][ 1 ] < lowest )
			{
				lowest = this.cells[ j ][ 1 ];
			}
		}
		return lowest;
	}

	/*
	 * The one piece queue every piece draws from
	 */
	public static Tiles getTiles()
	{
		return TILES;
	}

	/*
	 * One spawn-orientation piece per shape code 0 to 7, for drawing the queue
	 */
	public static Tilemap[] previewPieces =
		{
			new Tilemap( 0 ), new Tilemap( 1 ), new Tilemap( 2 ), new Tilemap( 3 ),
			new Tilemap( 4 ), new Tilemap( 5 ), new Tilemap( 6 ), new Tilemap( 7 )
		};

	//////////////////
	// PRIVATES   //
	//////////////////
	private static final Tiles TILES = new Tiles( );

	/*
	 * Marks a column entry the piece does not have
	 */
	private static final int NONE = -5;

	/*
	 * Turned copy: dir 1 clockwise, -1 counter-clockwise
	 */
	private Tilemap rotated( int dir )
	{
		final Tilemap turned = new Tilemap( this.shape );

		for ( int i = 0; i < 4; ++ i )
		{
			final int x = this.cells[ i ][ 0 ];
			final int y = this.cells[ i ][ 1 ];

			if ( isFixed() )
			{
				turned.cells[ i ][ 0 ] = x;
				turned.cells[ i ][ 1 ] = y;
			}
			else
			{
				turned.cells[ i ][ 0 ] = y * dir;
				turned.cells[ i ][ 1 ] = -x * dir;
			}
		}
		return turned;
	}

	/*
	 * Smallest (sign -1) or largest (sign 1) value of coordinate axis over the cells
	 */
	private int bound( int axis, int sign )
	{
		int result = this.cells[ 0 ][ axis ];

		for ( int i = 1; i < 4; ++ i )
		{
			if ( ( this.cells[ i ][ axis ] - result ) * sign > 0 )
			{
				result = this.cells[ i ][ axis ];
			}
		}
		return result;
	}

	/*
	 * Column offset of the i-th column the piece covers, counted from its leftmost, or NONE
	 */
	private int column( int i )
	{
		// a piece's cells join up, so it covers every column from its least to its greatest x
		final int x = getMinX() + i;
		return x <= getMaxX() ? x : NONE;
	}
}
