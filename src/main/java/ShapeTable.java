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
}
