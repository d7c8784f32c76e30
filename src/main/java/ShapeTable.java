/*
 * Table of shape indices
 */
public interface ShapeTable
{	
	/**
	 * Shape indices 0 to 7
	 */
	byte[] INDEX_TABLE =
		{
			 0, 1, 2, 3, 4, 5, 6, 7
		};

	/**
	 * Cells of each shape in its spawn orientation, as column and row offsets (y up) from the
	 * centre cell (0,0): 0 empty, 1 S, 2 Z, 3 I, 4 T, 5 O, 6 J, 7 L
	 */
	byte[][][] SHAPES =
		{
			{ {  0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
			{ { -1, 0 }, { 0, 0 }, { 0, 1 }, { 1, 1 } },
			{ { -1, 1 }, { 0, 1 }, { 0, 0 }, { 1, 0 } },
			{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 2, 0 } },
			{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 0, 1 } },
			{ {  0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } },
			{ { -1, 1 }, { -1, 0 }, { 0, 0 }, { 1, 0 } },
			{ { -1, 0 }, { 0, 0 }, { 1, 0 }, { 1, 1 } }
		};
}
