/*
 * SpriteSheet reading the sprite format and drawing frames at their offsets with transparency,
 * laying out text through its char map (wrapping, right-to-left runs), and Animator playing an
 * animation once; ResourceReader keeping all it is given.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest
{
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

	@BeforeClass
	public static void boot() throws Exception
	{
		Emu.start();
	}

	/*
	 * Sheet: frame 0 is 2x1 at offset (-1, 2) coloured {clear, red}; frames 1 and 2 are 4x1 glyphs
	 * {red, red, red, clear} and {green, green, green, clear}; frame 3 is a 4x1 clear space.
	 * Animation 0 plays frames 1, 2.
	 */
	private static SpriteSheet sheet()
	{
		final byte[] d = {
			4, 0, 2, 1, -1, 2, 4, 1, 0, 0, 4, 1, 0, 0, 4, 1, 0, 0,
			1, 0, 2, 1, 2,
			1, 3, 0, 0, 0, 0, 0, 0, ( byte ) 0xFF, ( byte ) 0xFF, 0, ( byte ) 0xFF, 0, ( byte ) 0xFF,
			0, 1, 1, 1, 1, 0, 2, 2, 2, 0, 0, 0, 0, 0 };
		final ResourceReader r = new ResourceReader( d.length );
		System.arraycopy( d, 0, r.data, 0, d.length );
		final SpriteSheet s = new SpriteSheet( 0 );
		s.load( r );
		return s;
	}

	private static int[] row( Image img, int y )
	{
		final int[] px = new int[ img.getWidth() ];
		img.getRGB( px, 0, px.length, 0, y, px.length, 1 );
		for ( int i = 0; i < px.length; ++ i ) px[ i ] |= 0xFF000000;
		return px;
	}

	private static Image blank()
	{
		final Image img = Image.createImage( 12, 6 );
		final Graphics g = img.getGraphics();
		g.setColor( WHITE );
		g.fillRect( 0, 0, 12, 6 );
		return img;
	}

	@Test
	public void framesAreReadAndDrawnAtTheirOffsetsWithTransparency()
	{
		final SpriteSheet s = sheet();
		assertEquals( 4, s.frameCount );
		assertEquals( 2, s.getFrameWidth( 0 ) );
		assertEquals( 2, s.animations[ 0 ].length );

		final Image img = blank();
		s.drawFrame( img.getGraphics(), 0, 5, 1, 0 );
		final int[] px = row( img, 3 );
		assertEquals( WHITE, px[ 4 ] );	// colour 0 is clear
		assertEquals( RED, px[ 5 ] );
	}

	@Test
	public void aReaderOfAGivenSizeHoldsEveryByteWrittenToIt()
	{
		// the font loader copies each glyph's mask through writeBytes into such a reader
		final ResourceReader r = new ResourceReader( 3 );
		r.writeBytes( new byte[] { 1, 2, 3 }, 0, 3 );
		assertEquals( 3, r.data[ 2 ] );
	}

	@Test
	public void missingFileGivesAnEmptySheetThatDrawsNothing()
	{
		final SpriteSheet s = new SpriteSheet( 0 );
		s.load( new ResourceReader( "/no-such-sheet" ) );
		assertEquals( 0, s.frameCount );
		s.drawFrame( blank().getGraphics(), 3, 0, 0, 0 );
	}

	@Test
	public void wrapTextBreaksAtSpacesWithinTheWidthAndSplitsLongWords()
	{
		final SpriteSheet s = sheet();
		s.setCharMap( new int[] { '?', 'a', 'b', ' ' } );
		assertEquals( 20, s.measureString( "aa bb" ) );
		assertEquals( 20, SpriteSheet.stringWidth );

		final short[] lines = s.wrapText( "aa bb aa", 20 );
		assertArrayEquals( new short[] { 2, 5, 8 }, lines );
		assertArrayEquals( new short[] { 4, 2, 4, 6, 7 }, s.wrapText( "aaaaaaa", 10 ) );
		assertEquals( 2, s.getTextHeight( 2 ) );
	}

	@Test
	public void rightToLeftRunsAreDrawnReversedAndCentredOnTheAnchor()
	{
		final SpriteSheet s = sheet();
		s.setCharMap( new int[] { 0, 0x0627, 'b' - 0x10000 } );	// a decoded map may be sign-extended
		final Image img = blank();
		try
		{
			SpriteSheet.setRightToLeft( true );
			s.drawString( img.getGraphics(), "\u0627b", 6, 0, Graphics.HCENTER | Graphics.TOP );
			s.drawString( img.getGraphics(), "\u0627b", 12, 2, Graphics.RIGHT | Graphics.TOP );
		}
		finally
		{
			SpriteSheet.setRightToLeft( Resources.language == 11 );
		}
		// A lone right-to-left char is a run of one: order kept, the pair centred on x = 6.
		assertEquals( RED, row( img, 0 )[ 2 ] );
		assertEquals( GREEN, row( img, 0 )[ 6 ] );
		assertEquals( 4, SpriteSheet.boundsLeft );
		assertEquals( 12, SpriteSheet.boundsRight );
		assertEquals( GREEN, row( img, 2 )[ 8 ] );

		SpriteSheet.setRightToLeft( true );
		try
		{
			s.setCharMap( new int[] { 0, 0x0627, 0x0628, 'b' } );
			final Image rtl = blank();
			s.drawString( rtl.getGraphics(), "\u0627\u0628b", 0, 0, Graphics.LEFT | Graphics.TOP );
			final int[] px = row( rtl, 0 );
			assertEquals( GREEN, px[ 0 ] );	// the run U+0627 U+0628 is drawn reversed
			assertEquals( RED, px[ 4 ] );
			assertEquals( WHITE, px[ 8 ] );	// 'b' (a clear space glyph) keeps its place
		}
		finally
		{
			SpriteSheet.setRightToLeft( Resources.language == 11 );
		}
	}

	@Test
	public void animatorPlaysOnceThenStaysDoneOnItsLastFrame()
	{
		final Animator a = new Animator( sheet(), 0, 0 );
		a.setSpeed( 30 );
		a.setFrame( -1 );
		a.update();
		assertFalse( a.isDone() );	// hidden
		assertEquals( -1, a.getFrame() );

		a.setAnimation( 0 );
		assertEquals( 0, a.getFrame() );
		assertFalse( a.isLastFrame() );
		for ( int i = 0; i < 200 && !a.isDone(); ++ i )
		{
			Resources.elapsedMillis = 20;
			a.update();
		}
		assertTrue( a.isDone() );
		assertTrue( a.isLastFrame() );
		assertEquals( 1, a.getFrame() );

		// A duration ends the animation before its frames do.
		a.setSpeed( 100000 );
		a.setDuration( 1 );
		a.setFrame( 0 );
		for ( int i = 0; i < 200 && !a.isDone(); ++ i )
		{
			Resources.elapsedMillis = 20;
			a.update();
		}
		assertTrue( a.isDone() );
		assertEquals( 0, a.getFrame() );
	}
}
