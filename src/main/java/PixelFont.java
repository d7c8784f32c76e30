/*
 * Loads a bitmap font from a resource and draws single characters with drawRGB. load reads a glyph
 * count, a height and a bit depth, then for each glyph a code, an advance and a packed bitmask.
 * The codes are kept in file order for findIndex, and the masks are appended into one m_bitmap
 * indexed through m_offsets. draw and getAdvance look a character up by binary search, and draw
 * then unpacks its bits into the shared m_pixels buffer in the current color. load must succeed
 * before draw is used, since the tables stay null otherwise.
 */
import javax.microedition.lcdui.Graphics;

/*
 *
 * This class manages the font in the game
 *
 */
public final class PixelFont
{
	/**
	 *  Number of glyphs
	 */
	private int m_glyphCount; 
	
	/** 
	 * Unicode codepoints of glyphs (to map to bitmasks data)
	 */	
	private int[] m_codes;
	
	/** 
	 * Offset positions where each glyph bitmask starts 
	 * The size of each glyph bitmask is determined from the advance table (below)
	 */
	private int[] m_offsets;
	
	/** 
	 * Glyph advance table (glyph width in pixels)
	 */
	private byte[] m_advances;
	
	/** 
	 * Compressed bitmask pixel data for all active font glyphs
	 */
	private byte[] m_bitmap;
	
	/** 
	 * Uncompressed ARGB pixel data (to be passed to drawRGB)
	 */	
	private int[] m_pixels;
	
	/** 
	 * Bitdepth to determine how many bits used to store each pixel value.
	 */
	private int m_bitDepth;	
	
	/** 
	 * These values derived from the bitdepth are used to extract individual pixel values:
	 */
	private int m_rowShift;
	private int m_colMask;
	private int m_valueMask;
	private int m_bitStep;	
	
	/**
	 * Font height
	 */	
	private int m_size;
	
	/**
	 * Color of fonts
	 */	
	private int m_color;

	
	/*
	 * read value from graphics file
	 */
	final boolean load( String filename )
	{
		// Defaults are set before any read, so the color and depth are defined even when load
		// returns false early.
		m_color = PixelFont.PALETTE[ 0 ];
		m_bitDepth = 1;
		
		/**
		 * Temporary buffer for reading glyphs
		 * (This is used for reading glyph data in turn from the main input file
		 *  which is written out sequentially to the destination data buffer)
		 */
		byte[] tempBuf = new byte[ 100 ];
		
		// Each glyph's byte count must fit the 100-byte tempBuf, because readBytes writes into it
		// from index 0 with no bound of its own.
		ResourceReader data, temp;
		data = new ResourceReader( filename );
		// The scratch writer is sized to the whole file, which always has room for the glyph masks
		// since they are a subset of the file's bytes.
		temp = new ResourceReader( data.getLength() );	
		
		// The count is a little-endian signed 16-bit value, so zero or a negative value means no
		// glyphs; a stored height of 128 or more likewise reads as negative and is rejected.
		m_glyphCount = data.readShort();
		
		// check for empty data
		if ( m_glyphCount <= 0 ) return false;
		
		m_codes = new int[ m_glyphCount ];
		m_advances = new byte[ m_glyphCount ];
		
		/**
		 * Read font size
		 */
		m_size = data.readByte();
		
		// invalid size - abort and return false
		if ( m_size <= 0 ) return false;
		
		/**
		 * Allocate pixel buffer for font size based on font height
		 * (This pixel buffer is used to store pixels during calls to drawRGB).
		 */
		m_pixels = new int[ m_size * m_size << 1 ];
		
		/**
		 * Read bitdepth for glyph pixel data 
		 */
		m_bitDepth = data.readByte();
		
		//
		// Set up bit manip params based on bitDepth
		//
		m_rowShift = 4 - m_bitDepth;
		// Depth 1 packs 8 pixels per byte (rowShift 3, 3-bit column mask). Any other depth uses 2
		// bits per pixel, 4 per byte, with the column doubled into a bit shift. For depth 1, pixel
		// 13 of a glyph sits in byte 13 >> 3 = 1 at bit 5.
		if ( m_bitDepth == 1 )
		{
			m_colMask = 0x0007;
			m_valueMask = 0x0001;
			m_bitStep = 0;
		} 
		else 
		{
			m_colMask = 0x0003;
			m_valueMask = 0x0003;
			m_bitStep = 1;
		}	
		
		//
		// Allocate offsets lookup table
		//
		m_offsets = new int[ m_glyphCount + 1 ];
		// Offsets are cumulative, so glyph i spans m_offsets[i] up to m_offsets[i + 1]; a depth-1
		// glyph of advance 5 and height 8 takes 1 + (40 >> 3) = 6 bytes.
		m_offsets[ 0 ] = 0;
		
		//
		// read glyphs and advances from input,
		// and write out each glyph bitmask sequentially in turn to destination buffer
		//
		for ( int i = 0, bytes = 0; i < m_glyphCount; ++ i )
		{
			// read code
			m_codes[ i ] = data.readUnsignedShortLE();
			
			// read advance
			m_advances[ i ] = ( byte )( data.readByte() );
			
			// compute size of glyph bitmask (stored in compressed form)
			bytes = 1 + ( ( m_advances[ i  ] * m_size ) >> m_rowShift );
			
			// read data for this glyph into temp buf
			data.readBytes( tempBuf, bytes );
			
			// set offset. n+1'th bitmask is where the nth one ends.
			m_offsets[ i + 1 ] = m_offsets[ i ] + bytes;
			
			// buffer the temp data to destination
			temp.writeBytes( tempBuf, 0, bytes );			
		}

		/**
		 * Transfer glyph bitmask data to final buffer
		 */
		m_bitmap = temp.data;
		
		//
		// clear resources
		//
		temp.data = null;
		
		// Only the leading part of temp.data that holds glyph masks is meaningful; the rest of the
		// file-sized buffer stays zero.
		return true;
	} 	

	/*
	 * Glyph uncompresssion and drawing
	 */
	final void setColor( int color ) 
	{
		// The alpha byte is forced to 0xFF so callers can pass plain RGB values.
		m_color = color | 0xFF000000;
	}
	
	/**
	 * Returns the glyph's raw advance in pixels. A space returns 3 without drawing, and a code
	 * missing from the font returns 0 without drawing; getAdvance differs by adding one pixel of
	 * spacing.
	 */
	final int draw( Graphics g, int c, int x, int y )
	{
		/**
		 * the space character has a fixed advance
		 */
		if ( c == 32 ) return 3;
		
		// translate parameters
		final int index = findIndex( c );
		int[] pixels = m_pixels;
		
		// bad glyph
		if ( index == -1 ) return 0;
		
		if ( pixels == null ) pixels = new int[ m_advances[ index ] * m_size ];
		
		//
		// uncompress bits: pixel value 1 gets the font color, all others are transparent
		//
		for ( int i = ( m_advances[ index ] * m_size ) ;  --i >= 0; )
		{
			// Pixel index i maps to byte i >> rowShift and to a bit offset taken from its low
			// bits; subtracting 1 makes a stored value of 1 come out as 0.
			final int pos = i >> m_rowShift;
			final int shift = ( i & m_colMask ) << m_bitStep;	
			
		    final int value = ( ( m_bitmap[ m_offsets[ index ] + pos ] >> shift ) & m_valueMask ) - 1;
		    
		    // All other pixels get alpha 0, so drawRGB with processAlpha true leaves the
		    // background showing through.
		    pixels[ i ] = ( value == 0 ) ? ( m_color | 0x0F000000 ) : 0x00FF00FF ;
		}    

		/**
		 * Render to graphics context.
		 */
		final int advance = m_advances[ index ];
		// The scan length equals the advance, so the buffer is read as size rows of advance pixels
		// each.
		g.drawRGB( m_pixels, 0, advance, x, y, advance, m_size, true );
		
		return m_advances[ index ];
	}	
	
	final int getSize( )
	{
		return m_size;
	}	

	/*
	 *  Get glyph advance value of the given code
	 */
	final int getAdvance( int c )
	{
		// Space is a fixed 3, as in draw, without the extra spacing pixel added to real glyphs.
		if ( c == 32 ) return 3;		// space
		
		final int index = findIndex( c );

		if ( index == -1 ) return 0;	// bad glyph
		else return ( m_advances[ index ] + 1 ) ;		// +1 to add spacing !!
	}	
	
	/**
	 * Binary search the given code in the unicode array
	 * Assumes all unicode values sorted and unique!
	 * 
	 * @param key
	 * @return index of the given key in array
	 */
	final int findIndex( int key )
	{
		int middle;		
		int first = 0;
		// With no glyphs last is -1, so the loop never runs and m_codes is never touched, even
		// while it is null.
		int last = m_glyphCount - 1;
		
		while ( first <= last ) 
		{
			// The count comes from a 16-bit value, so first + last stays well inside int range.
			middle = ( first + last ) / 2;

			if ( m_codes[ middle ] > key ) 
			{
				// binsearch left subarray
				last = middle - 1;	
			} 
			else if ( m_codes[ middle ] < key ) 
			{
				// binsearch right subarray
				first = middle + 1;	
			} 
			else 
			{
				return middle; 
			}
		}			

		// Key not found!
		return -1; 		
	}
	
	public static int[] PALETTE = { 0xFFFFFFFF, 0xFF00284A, 0xFF00B6FF, 0xFF00284A, 
									0xFFFFAA18, 0xFF00284A, 0xFFFF0000, 0xFFFF0000, 
									0xFFF0A836, 0xFFAC5100};
	
	/**
	 * Computed once at class initialization from the palette's length.
	 */
	public static int maxCount = PixelFont.PALETTE.length;
}
