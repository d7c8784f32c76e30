/*
 * A sheet of frames read from one sprite resource: per-frame sizes and offsets, animations as lists
 * of frame numbers, palettes of ARGB colours and one colour index per pixel. A frame is turned into
 * an Image for a palette the first time it is drawn (or by prepareFrame) and kept. A font sheet also
 * holds a char map, entry i being the char its glyph frame i draws, and lays out text with it; a
 * sheet with a PixelFont draws its text through that font instead. A missing resource reads as an
 * empty sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/**
	 * Width of the string last given to measureString.
	 */
	static int stringWidth;

	/**
	 * Box of the last text drawn by drawString or drawWrapped.
	 */
	static int boundsLeft;
	static int boundsTop;
	static int boundsRight;
	static int boundsBottom;

	/**
	 * When set, each run of right-to-left chars is drawn reversed; other runs keep their order.
	 */
	private static boolean rightToLeft;

	/**
	 * Set by prepareAltFont: the next sheet loaded from the same file reuses the frames of the
	 * sheet loaded before it.
	 */
	private static boolean shareNext;
	private static SpriteSheet lastLoaded;

	/**
	 * Scratch chars for one line of text in drawing order.
	 */
	private static char[] textBuffer;

	int frameCount;

	/**
	 * When set, text is drawn and measured with this font and the palette picks its colour.
	 */
	PixelFont pixelFont;

	private int fileLength;
	private int[] frameWidth;
	private int[] frameHeight;
	private int[] frameDx;
	private int[] frameDy;

	/**
	 * Frame numbers of each animation, in playing order.
	 */
	short[][] animations;

	private int[][] palettes;

	/**
	 * Colour indexes of each frame, row by row; dropped by finishFrames.
	 */
	private byte[][] pixels;

	/**
	 * Built images, [palette][frame].
	 */
	private Image[][] images;

	private int palette;

	/**
	 * Char codes of the char map sorted ascending, and the glyph frame of each.
	 */
	private int[] charCodes;
	private int[] charGlyphs;
	private int charCount;

	/**
	 * Height of one line of text: the tallest frame of the sheet.
	 */
	private int lineHeight;

	public SpriteSheet( int slot )
	{
		frameCount = 0;
		frameWidth = frameHeight = frameDx = frameDy = new int[ 0 ];
		animations = new short[ 0 ][];
		palettes = new int[ 0 ][];
	}

	/*
	 * Shared text state, set once at start-up
	 */
	static void init()
	{
		textBuffer = new char[ 64 ];
		rightToLeft = false;
		shareNext = false;
		lastLoaded = null;
		stringWidth = 0;
		boundsLeft = boundsTop = boundsRight = boundsBottom = 0;
	}

	/*
	 * The next sheet loaded from the same file as the last one shares its frames
	 */
	static void prepareAltFont()
	{
		shareNext = true;
	}

	static void setRightToLeft( boolean on )
	{
		rightToLeft = on;
	}

	/*
	 * Read the sheet: u16 frame count; per frame u8 w, u8 h, s8 dx, s8 dy; u16 animation count; per
	 * animation u8 n and n frame numbers; u8 palette count, u8 colour count, the ARGB colours; then
	 * w x h colour indexes per frame when there is a palette. Bit 7 of the palette count marks
	 * run-length coded indexes: pairs of u8 run length and u8 colour index fill each frame.
	 */
	final void load( ResourceReader r )
	{
		final SpriteSheet prev = lastLoaded;
		final boolean share = shareNext;
		shareNext = false;
		lastLoaded = this;
		fileLength = r.getLength();

		if ( share && prev != null && prev.fileLength == fileLength )
		{
			frameCount = prev.frameCount;
			frameWidth = prev.frameWidth;
			frameHeight = prev.frameHeight;
			frameDx = prev.frameDx;
			frameDy = prev.frameDy;
			animations = prev.animations;
			palettes = prev.palettes;
			pixels = prev.pixels;
			images = prev.images;
			lineHeight = prev.lineHeight;
			return;
		}

		final int n = r.readUnsignedShortLE();
		frameCount = n;
		frameWidth = new int[ n ];
		frameHeight = new int[ n ];
		frameDx = new int[ n ];
		frameDy = new int[ n ];
		lineHeight = 0;
		for ( int i = 0; i < n; ++ i )
		{
			frameWidth[ i ] = r.readUnsignedByte();
			frameHeight[ i ] = r.readUnsignedByte();
			frameDx[ i ] = r.readSignedByte();
			frameDy[ i ] = r.readSignedByte();
			if ( frameHeight[ i ] > lineHeight ) lineHeight = frameHeight[ i ];
		}

		animations = new short[ r.readUnsignedShortLE() ][];
		for ( int i = 0; i < animations.length; ++ i )
		{
			animations[ i ] = new short[ r.readUnsignedByte() ];
			for ( int k = 0; k < animations[ i ].length; ++ k )
			{
				animations[ i ][ k ] = ( short )( r.readUnsignedByte() );
			}
		}

		final int packed = r.readUnsignedByte();
		final int paletteCount = packed & 0x7F;
		final int colours = r.readUnsignedByte();
		palettes = new int[ paletteCount ][ colours ];
		for ( int p = 0; p < paletteCount; ++ p )
		{
			for ( int c = 0; c < colours; ++ c )
			{
				palettes[ p ][ c ] = r.readInt();
			}
		}

		images = new Image[ paletteCount ][ n ];
		pixels = new byte[ n ][];
		if ( paletteCount > 0 )
		{
			for ( int i = 0; i < n; ++ i )
			{
				final byte[] px = pixels[ i ] = new byte[ frameWidth[ i ] * frameHeight[ i ] ];
				if ( packed == paletteCount )
				{
					r.readBytesInto( px, 0, px.length );
				}
				else
				{
					for ( int k = 0; k < px.length; )
					{
						int run = r.readUnsignedByte();
						final byte c = ( byte ) r.readUnsignedByte();
						while ( -- run >= 0 ) px[ k ++ ] = c;
					}
				}
			}
		}
	}

	/*
	 * Build the image of a frame in a palette now rather than on first draw
	 */
	final void prepareFrame( int frame, int pal, int unused )
	{
		getImage( frame, pal );
	}

	/*
	 * Drop the colour indexes; frames already built stay drawable
	 */
	final void finishFrames()
	{
		pixels = null;
	}

	final void setPalette( int pal )
	{
		palette = pal;
	}

	final int getFrameWidth( int frame )
	{
		return frameWidth[ frame ];
	}

	final int getFrameHeight( int frame )
	{
		return frameHeight[ frame ];
	}

	/*
	 * The image of a frame in a palette, built on first use. A palette the sheet lacks gives
	 * palette 0; an empty frame, or one whose indexes were dropped, gives null.
	 */
	private Image getImage( int frame, int pal )
	{
		if ( frame < 0 || frame >= frameWidth.length || palettes.length == 0 ) return null;
		if ( pal < 0 || pal >= palettes.length ) pal = 0;

		Image img = images[ pal ][ frame ];
		if ( img == null && pixels != null && pixels[ frame ] != null && pixels[ frame ].length > 0 )
		{
			final byte[] src = pixels[ frame ];
			final int[] colours = palettes[ pal ];
			final int[] argb = new int[ src.length ];
			for ( int i = src.length; -- i >= 0; )
			{
				argb[ i ] = colours[ src[ i ] & 0xFF ];
			}
			// drawRGB on the host ignores alpha, so frames go through an image that keeps it.
			img = Image.createRGBImage( argb, frameWidth[ frame ], frameHeight[ frame ], true );
			images[ pal ][ frame ] = img;
		}
		return img;
	}

	/*
	 * Draw a frame with its top-left at (x + dx, y + dy) in the current palette
	 */
	final void drawFrame( Graphics g, int frame, int x, int y, int flags )
	{
		final Image img = getImage( frame, palette );
		if ( img != null )
		{
			g.drawImage( img, x + frameDx[ frame ], y + frameDy[ frame ], Graphics.TOP | Graphics.LEFT );
		}
	}

	/*
	 * Char map: entry i is the char that glyph frame i draws
	 */
	final void setCharMap( int[] map )
	{
		setCharMap( map, map.length );
	}

	final void setCharMap( int[] map, int count )
	{
		charCodes = new int[ count ];
		charGlyphs = new int[ count ];
		charCount = count;
		// Insertion sort by code so lookups can binary search. A decoded map holds sign-extended
		// 16-bit entries, hence the mask.
		for ( int i = 0; i < count; ++ i )
		{
			final int code = map[ i ] & 0xFFFF;
			int k = i;
			while ( k > 0 && charCodes[ k - 1 ] > code )
			{
				charCodes[ k ] = charCodes[ k - 1 ];
				charGlyphs[ k ] = charGlyphs[ k - 1 ];
				-- k;
			}
			charCodes[ k ] = code;
			charGlyphs[ k ] = i;
		}
	}

	/*
	 * Glyph frame of a char, -1 when the map lacks it
	 */
	private int findGlyph( int c )
	{
		int first = 0;
		int last = charCount - 1;
		while ( first <= last )
		{
			final int middle = ( first + last ) >> 1;
			if ( charCodes[ middle ] > c ) last = middle - 1;
			else if ( charCodes[ middle ] < c ) first = middle + 1;
			else return charGlyphs[ middle ];
		}
		return -1;
	}

	/*
	 * Pixels a char moves the pen: its glyph frame's width (0 for a char the font lacks)
	 */
	private int advance( int c )
	{
		if ( pixelFont != null ) return pixelFont.getAdvance( c );
		final int glyph = findGlyph( c );
		return ( glyph < 0 || glyph >= frameWidth.length ) ? 0 : frameWidth[ glyph ];
	}

	private int fontHeight()
	{
		return pixelFont != null ? pixelFont.getSize() : lineHeight;
	}

	private int width( String s, int start, int end )
	{
		int w = 0;
		for ( int i = start; i < end; ++ i )
		{
			w += advance( s.charAt( i ) );
		}
		return w;
	}

	/*
	 * Width of a string in pixels, also left in stringWidth
	 */
	final int measureString( String s )
	{
		stringWidth = ( s == null ) ? 0 : width( s, 0, s.length() );
		return stringWidth;
	}

	final int getTextHeight( int lines )
	{
		return lines * fontHeight();
	}

	/*
	 * Draw a string at the anchor point (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM)
	 */
	final void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		if ( s == null ) return;
		drawChars( g, s, 0, s.length(), x, y, anchor );
	}

	private void drawChars( Graphics g, String s, int start, int end, int x, int y, int anchor )
	{
		final int w = width( s, start, end );
		final int h = fontHeight();

		if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= w >> 1;
		else if ( ( anchor & Graphics.RIGHT ) != 0 ) x -= w;
		if ( ( anchor & Graphics.VCENTER ) != 0 ) y -= h >> 1;
		else if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= h;

		boundsLeft = x;
		boundsTop = y;
		boundsRight = x + w;
		boundsBottom = y + h;

		final int n = end - start;
		if ( textBuffer == null || textBuffer.length < n ) textBuffer = new char[ n ];
		final char[] chars = textBuffer;
		s.getChars( start, end, chars, 0 );
		if ( rightToLeft ) reverseRuns( chars, n );

		if ( pixelFont != null )
		{
			pixelFont.setColor( PixelFont.PALETTE[ palette ] );
		}
		for ( int i = 0; i < n; ++ i )
		{
			final int c = chars[ i ];
			if ( pixelFont != null )
			{
				pixelFont.draw( g, c, x, y );
			}
			else
			{
				drawFrame( g, findGlyph( c ), x, y, 0 );
			}
			x += advance( c );
		}
	}

	private static boolean isRightToLeft( int c )
	{
		return ( c >= 0x0590 && c <= 0x08FF ) || ( c >= 0xFB1D && c <= 0xFDFF ) || ( c >= 0xFE70 && c <= 0xFEFF );
	}

	/*
	 * Reverse each run of right-to-left chars in place. Spaces between two such chars belong to the
	 * run, so a phrase reads right to left as a whole; other text keeps its order.
	 */
	private static void reverseRuns( char[] chars, int n )
	{
		int i = 0;
		while ( i < n )
		{
			if ( !isRightToLeft( chars[ i ] ) )
			{
				++ i;
				continue;
			}
			int end = i + 1;
			int k = end;
			while ( k < n )
			{
				if ( isRightToLeft( chars[ k ] ) ) end = ++ k;
				else if ( chars[ k ] == ' ' ) ++ k;
				else break;
			}
			for ( int a = i, b = end - 1; a < b; ++ a, -- b )
			{
				final char t = chars[ a ];
				chars[ a ] = chars[ b ];
				chars[ b ] = t;
			}
			i = end;
		}
	}

	/*
	 * Break a string into lines no wider than width, at spaces where it can. Returns {n, end0, ...,
	 * end(n-1)}: line i runs from the end of line i - 1 (spaces skipped) to its end.
	 */
	final short[] wrapText( String s, int width )
	{
		final int len = s.length();
		final short[] ends = new short[ len + 1 ];
		int n = 0;
		int start = 0;
		while ( start < len )
		{
			int lineWidth = 0;
			int lastSpace = -1;
			int i = start;
			while ( i < len )
			{
				final char c = s.charAt( i );
				final int a = advance( c );
				if ( c == ' ' ) lastSpace = i;
				if ( lineWidth + a > width && i > start ) break;
				lineWidth += a;
				++ i;
			}

			int end = i;
			if ( i < len && lastSpace > start ) end = lastSpace;
			ends[ ++ n ] = ( short ) end;

			start = end;
			while ( start < len && s.charAt( start ) == ' ' ) ++ start;
		}
		ends[ 0 ] = ( short ) n;

		final short[] lines = new short[ n + 1 ];
		System.arraycopy( ends, 0, lines, 0, n + 1 );
		return lines;
	}

	/*
	 * Draw lines first..end-1 of a wrapped string (end -1 or past the last line: all), one line
	 * height apart. The vertical anchor places the block, the horizontal one each line.
	 */
	final void drawWrapped( Graphics g, String s, short[] lines, int x, int y, int first, int end, int anchor )
	{
		if ( s == null ) return;
		if ( end < 0 || end > lines[ 0 ] ) end = lines[ 0 ];

		final int h = fontHeight();
		final int count = end - first;
		if ( ( anchor & Graphics.VCENTER ) != 0 ) y -= ( count * h ) >> 1;
		else if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= count * h;
		final int lineAnchor = ( anchor & ( Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT ) ) | Graphics.TOP;

		int left = x, right = x;
		for ( int i = first; i < end; ++ i )
		{
			int start = ( i == 0 ) ? 0 : lines[ i ];
			while ( start < lines[ i + 1 ] && s.charAt( start ) == ' ' ) ++ start;
			drawChars( g, s, start, lines[ i + 1 ], x, y + ( i - first ) * h, lineAnchor );
			if ( i == first || boundsLeft < left ) left = boundsLeft;
			if ( i == first || boundsRight > right ) right = boundsRight;
		}
		boundsLeft = left;
		boundsRight = right;
		boundsTop = y;
		boundsBottom = y + count * h;
	}
}
