/*
 * Screen positions of the level select.
 */
public interface Layout
{
	/**
	 * x of the three centred level-cell columns.
	 */
	int[] columnX = { 35, 64, 93 };
}
