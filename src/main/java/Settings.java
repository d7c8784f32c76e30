/*
 * Sizes shared by the screens.
 */
public interface Settings
{
	/**
	 * Side of a menu tile in pixels.
	 */
	int tileSize = 16;
}
