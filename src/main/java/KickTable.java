/*
 * Wall kicks tried in turn when a piece rotates: five column and row offsets (y up) per turn,
 * the first always none. The O never moves; the I has its own table because it turns about one
 * of its middle cells; the other shapes share one table. Orientation 0 is the spawn one, 1 to 3
 * follow clockwise.
 */

/*
 * Rotation states and wall kicks
 */
public final class KickTable
{
	/*
	 * Orientation after one turn, clockwise when dir is 1, counter-clockwise otherwise
	 */
	public static int nextRotation( int rotation, int dir )
	{
		return ( dir == 1 ? rotation + 1 : rotation + 3 ) % 4;
	}

	/*
	 * Offset of try index (0 to 4) for the turn of shape from orientation from to to
	 */
	public static int[] getKick( int shape, int from, int to, int index )
	{
		// Column 0 holds the clockwise turn out of from, column 1 the counter-clockwise one.
		final int dir = ( to == nextRotation( from, 1 ) ) ? 0 : 1;

		if ( shape == 5 )
		{
			return NO_KICK;
		}
		if ( shape == 3 )
		{
			return I_KICKS[ from ][ dir ][ index ];
		}
		return KICKS[ from ][ dir ][ index ];
	}

	//////////////////
	// PRIVATES   //
	//////////////////

	/*
	 * The O turns in place
	 */
	private static final int[] NO_KICK = { 0, 0 };

	/*
	 * S, Z, T, J and L: [from][clockwise, counter-clockwise][try]
	 */
	private static final int[][][][] KICKS =
		{
			{
				{ { 0, 0 }, { -1, 0 }, { -1, 1 }, { 0, -2 }, { -1, -2 } },
				{ { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, -2 }, { 1, -2 } }
			},
			{
				{ { 0, 0 }, { 1, 0 }, { 1, -1 }, { 0, 2 }, { 1, 2 } },
				{ { 0, 0 }, { 1, 0 }, { 1, -1 }, { 0, 2 }, { 1, 2 } }
			},
			{
				{ { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, -2 }, { 1, -2 } },
				{ { 0, 0 }, { -1, 0 }, { -1, 1 }, { 0, -2 }, { -1, -2 } }
			},
			{
				{ { 0, 0 }, { -1, 0 }, { -1, -1 }, { 0, 2 }, { -1, 2 } },
				{ { 0, 0 }, { -1, 0 }, { -1, -1 }, { 0, 2 }, { -1, 2 } }
			}
		};

	/*
	 * I: [from][clockwise, counter-clockwise][try]
	 */
	private static final int[][][][] I_KICKS =
		{
			{
				{ { 0, 0 }, { -1, 0 }, { 2, 0 }, { -1, -1 }, { 2, 2 } },
				{ { 0, 0 }, { -1, -1 }, { 2, -1 }, { -1, 1 }, { 2, -2 } }
			},
			{
				{ { 0, 0 }, { -1, -1 }, { 2, -1 }, { -1, 1 }, { 2, -2 } },
				{ { 0, 0 }, { 1, 0 }, { -2, 0 }, { 1, 1 }, { -2, -2 } }
			},
			{
				{ { 0, 0 }, { 1, 0 }, { -2, 0 }, { 1, 1 }, { -2, -2 } },
				{ { 0, 0 }, { 1, 1 }, { -2, 1 }, { 1, -1 }, { -2, 2 } }
			},
			{
				{ { 0, 0 }, { 1, 1 }, { -2, 1 }, { 1, -1 }, { -2, 2 } },
				{ { 0, 0 }, { -1, 0 }, { 2, 0 }, { -1, -1 }, { 2, 2 } }
			}
		};
}
