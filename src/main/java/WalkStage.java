/*
 * Drives an obstacle that walks across the board from the left wall while the piece keeps falling
 * (the piece cannot enter its cell): each update it falls one row when it can, else steps one
 * column right. It ends itself, without touching the board's state, when it can do neither: at
 * the right wall or against a filled cell.
 */
public final class WalkStage extends SlideStage
{
	public WalkStage()
	{
		super( true, 19 );
	}
}
