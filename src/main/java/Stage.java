/*
 * Base of the special blocks (types 0..7) that Resources.spawnEffect creates and updateEffect
 * drives. spawnEffect fills type, col, row, timer, board and busy and leaves state at 0; init
 * starts the block and sets state 2, and the block sets state 3 when it is done. update runs once
 * each time elapsed passes timer, while updateMotion, updatePosition and tick run every frame.
 * The block is one board cell, drawn by an Animator on sheet 27 at 29 + col * 7, 12 + (19 - row) * 7.
 * A ready block in step 1 is steered by the keys through tryMove, fall and onDrop.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * Special block on the board
 *
 */
public abstract class Stage
{
	/*
	 * Kind 0..7, cell on the board (row 0 at the bottom)
	 */
	int type;
	int col;
	int row;

	/*
	 * Milliseconds between two update calls, and the time gathered towards the next one
	 */
	int timer;
	int elapsed;

	/*
	 * 0 made, 2 running, 3 done; step is the subclass's own progress (1 is falling or waiting)
	 */
	int state;
	int step;

	Field board;

	/*
	 * A busy block holds the board in state 0; a ready one is steered by the player
	 */
	boolean busy;
	boolean ready;

	/*
	 * Sprite, whether it restarts when done, and how many times it did
	 */
	Animator sprite;
	boolean loop;
	int loops;

	/*
	 * Lowest row the block can fall to in its column (the landing preview)
	 */
	int landedRow;

	/*
	 * Key repeat of the steering, kept by Resources.updateEffect
	 */
	int repeatDelay = 500;
	int repeatRate = 500;

	/*
	 * Start
	 */
	public void init()
	{
		landedRow = row;
	}

	/*
	 * Release the sprite (state is kept)
	 */
	public void reset()
	{
		sprite = null;
	}

	public abstract void paint( Graphics g );

	public abstract void update();

	/*
	 * Fall one row
	 */
	abstract void fall();

	/*
	 * Hard drop
	 */
	void onDrop()
	{
	}

	/*
	 * Occupation test: the cell is empty
	 */
	boolean canOccupy( int col, int row )
	{
		return board.getCell( col, row ) == 0;
	}

	/*
	 * Move the sprite to the block's cell
	 */
	void syncSprite()
	{
		sprite.setPosition( 29 + col * 7, 12 + ( 19 - row ) * 7 );
	}

	/*
	 * Called every frame after the sprite moved
	 */
	public void tick()
	{
	}

	public boolean isActive()
	{
		return state == 2;
	}

	public final boolean isVisible()
	{
		return sprite != null;
	}

	/*
	 * The current animation has played to its end
	 */
	public final boolean isFinished()
	{
		return sprite.isDone();
	}

	/*
	 * Move to a cell inside the playfield that canOccupy allows
	 */
	public final boolean tryMove( int col, int row )
	{
		if ( col < 0 || col >= 10 || row < 0 || row >= 20 || !canOccupy( col, row ) )
		{
			return false;
		}

		this.col = col;
		this.row = row;
		return true;
	}

	/*
	 * New looping sprite playing anim at the given cell, speed ms per frame
	 */
	final void spawn( int anim, int col, int row, int speed )
	{
		this.col = col;
		this.row = row;

		sprite = new Animator( Resources.sprites[ 27 ], 29 + col * 7, 12 + ( 19 - row ) * 7 );
		sprite.setSpeed( speed );
		sprite.setAnimation( anim );

		loop = true;
		loops = 0;
	}

	/*
	 * Play anim on the sprite from its start at the given cell
	 */
	final void playAnim( int anim, int col, int row, boolean loop )
	{
		this.col = col;
		this.row = row;
		this.loop = loop;
		loops = 0;

		sprite.setAnimation( anim );
		syncSprite();
	}

	final void setSpeed( int ms )
	{
		sprite.setSpeed( ms );
	}

	/*
	 * Find the landing row below the block
	 */
	final void computeLanding()
	{
		int r = row;
		while ( r > 0 && canOccupy( col, r - 1 ) )
		{
			-- r;
		}
		landedRow = r;
	}

	/*
	 * Draw the block at its landing row (only with the landing preview switched on)
	 */
	final void paintLanding( Graphics g )
	{
		if ( !Resources.isGhostEnabled() ) return;

		sprite.setPosition( 29 + col * 7, 12 + ( 19 - landedRow ) * 7 );
		sprite.draw( g, 0 );
		syncSprite();
	}

	/*
	 * Advance the sprite; a looping one restarts when done
	 */
	public final void updateMotion()
	{
		if ( sprite == null ) return;

		sprite.update();
		if ( loop && sprite.isDone() )
		{
			++ loops;
			sprite.setFrame( 0 );
		}
	}

	public final void updatePosition()
	{
		if ( isVisible() ) syncSprite();
	}

	/*
	 * Not steered by the player
	 */
	public final boolean isLocked()
	{
		return !ready;
	}
}
