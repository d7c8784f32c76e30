/*
 * Fixed tables of the game rules: where pieces spawn, how fast they fall, what each move scores,
 * the corners that make a spin, the neighbours of a cell, and how often a special block may
 * appear. Field implements this interface; Resources and the stages read it by name.
 */

/*
 * Game rule tables
 */
public interface Offsets
{
	/**
	 * Spawn column and row of the centre cell, per shape code 0 to 7
	 */
	int[][] SPAWN_POSITIONS =
		{
			{ 4, 18 }, { 4, 18 }, { 4, 18 }, { 4, 18 },
			{ 4, 18 }, { 4, 18 }, { 4, 18 }, { 4, 18 }
		};

	/**
	 * Columns a new piece fills at its spawn rows: [0] the I, [1] S, Z, T, J and L, [2] the O
	 */
	int[][] SPAWN_COLUMNS =
		{
			{ 3, 4, 5, 6 },
			{ 3, 4, 5 },
			{ 4, 5 }
		};

	/**
	 * Milliseconds per row of fall, by level 0 to 14
	 */
	int[] FALL_DELAYS =
		{
			1000, 850, 720, 610, 520, 440, 370, 310, 260, 220, 180, 150, 120, 95, 75
		};

	/**
	 * Milliseconds per row while soft dropping, by level 0 to 14 (never slower than the fall)
	 */
	int[] SOFT_DROP_DELAYS =
		{
			50, 50, 50, 50, 50, 50, 50, 45, 45, 40, 40, 35, 35, 30, 30
		};

	/**
	 * Points per move (times level + 1): single, double, triple, four lines, mini spin, mini
	 * spin single, spin, spin single, spin double, spin triple
	 */
	int[] MOVE_SCORES =
		{
			100, 300, 500, 800, 100, 200, 400, 800, 1200, 1600
		};

	/**
	 * Points for emptying the board (times level + 1): with 1 to 4 lines, then during a bonus
	 * chain
	 */
	int[] PERFECT_CLEAR_SCORES =
		{
			800, 1200, 1800, 2000, 3200
		};

	/**
	 * The four diagonal corners around a piece's centre cell, y up: 0 lower left, 1 lower right,
	 * 2 upper left, 3 upper right
	 */
	int[][] CORNER_OFFSETS =
		{
			{ -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }
		};

	/**
	 * CORNER_OFFSETS indexes to test for a spin, the two front corners (on the side the T points
	 * to) first, then the two back ones. [0] is by clockwise turn count 0 to 3 (pointing up,
	 * right, down, left), [1] by counter-clockwise turn count (pointing up, left, down, right).
	 */
	int[][][] SPIN_CORNERS =
		{
			{
				{ 2, 3, 0, 1 }, { 3, 1, 2, 0 }, { 1, 0, 3, 2 }, { 0, 2, 1, 3 }
			},
			{
				{ 2, 3, 0, 1 }, { 0, 2, 1, 3 }, { 1, 0, 3, 2 }, { 3, 1, 2, 0 }
			}
		};

	/**
	 * Occupied-corner bit masks of a full spin: both front corners and at least one back one
	 */
	int[] SPIN_MASKS =
		{
			7, 11, 15
		};

	/**
	 * Occupied-corner bit masks of a mini spin: one front corner and both back ones
	 */
	int[] MINI_SPIN_MASKS =
		{
			13, 14
		};

	/**
	 * Column and row offsets of the eight cells around a cell: the edges (below first), then the
	 * diagonals
	 */
	int[][] NEIGHBOR_OFFSETS =
		{
			{ 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 },
			{ -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 }
		};

	/**
	 * Special block thresholds by attempt: a block appears when the sum of one 0 to 19 roll per
	 * entry is at most the entry for the current attempt
	 */
	int[] spawnChances =
		{
			0, 40, 50, 58, 66, 74, 82, 90
		};

	/**
	 * Milliseconds per step of an ordinary special block
	 */
	int[] intervals =
		{
			250
		};

	/**
	 * Milliseconds per step of the special blocks with their own pace: [0] the fast falling
	 * block (type 4), [7] the long wait of the idle block (type 6)
	 */
	int[] specialIntervals =
		{
			60, 250, 250, 250, 250, 250, 250, 3000
		};
}
