/*
 * Wraps a byte array with a read cursor. One constructor loads a whole resource into memory; the
 * other allocates an empty buffer of a given size for writing. Reads advance position through
 * little-endian helpers built on readByte, which returns 0 once data is exhausted instead of
 * failing. decode separately parses the buffer from its start as a tree of serialized primitive
 * arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{
	byte[] data; // file data buffer
	int length; // file length in bytes
	int position; // current byte offset

	/**
	 * Shared by every instance and held only during the constructor's read; it is nulled after
	 * closing.
	 */
	private static DataInputStream dataStream = null;

	public ResourceReader( String filename )
	{
		try
		{
			// If the resource is missing, the stream wraps null and the first call on it throws,
			// which the catch swallows. That leaves data null and length 0, so every read returns
			// 0.
			dataStream = ( new DataInputStream( GloftTEPH.instance.getClass().getResourceAsStream( filename ) ) );

			// available() is taken as the full resource size, and readFully then fills exactly
			// that many bytes.
			length = dataStream.available();
			position = 0;
			data = new byte[ length ];

			dataStream.readFully( data );
			dataStream.close();
			dataStream = null;
		}
		catch ( Exception e )
		{
			// do nothing
		}
	}

	public ResourceReader( int size )
	{
		length = size;
		position = 0;
		data = new byte[ length ];
	}

	/*
	 *  Read byte data
	 */
	final int readByte()
	{
		// Returns the byte sign-extended, from -128 to 127; past the end it returns 0, which
		// callers can't tell apart from a stored zero.
		int rv = 0;

		// check if not empty and not end of file reached
		if ( ( data != null )  && ( position <= ( length - 1 ) ) ) 
			rv =  data[ position ++ ];
		else 
			rv = 0;

		return rv;
	}

	/*
	 * get file length (size)
	 */
	final int getLength()
	{
		return length;
	}

	/*
	 *  Read signed byte
	 */
	final byte readSignedByte()
	{
		return ( byte )( readByte() );
	}
	/*
	 *  Read unsigned byte
	 */	
	final int readUnsignedByte()
	{
		// Masking turns the signed value into 0 to 255, so a stored 0xF0 reads as 240 instead of
		// -16.
		return readByte() & 0xff;
	}

	/*
	 *  read data into buffer (always filled from its start)
	 */
	final void readBytes( byte[] b, int len )
	{
		readBytesInto( b, 0, len );
	}
	/**
	 * Returns how many bytes were copied: len normally, or 0 when b or data is null or len isn't
	 * positive.
	 */
	final int readBytesInto( byte[] b, int offset, int len )
	{
		int i;
		for ( i = 0; ( b != null ) && ( len > 0 ) && ( data != null ) && ( i < len ); ++ i )
		{
			b[ offset + i ] =  ( byte )( readByte() );
		}
		return i;
	}

	/*
	 *	Return integer (32-bit data)
	 */
	final int readInt()
	{
		// Bytes are combined lowest first, so 01 02 03 04 reads as 0x04030201.
		return ( ( ( readByte() & 0xFF ) << 0 ) 
				| ( ( readByte() & 0xFF ) << 8 ) 
				| ( ( readByte() & 0xFF ) << 16 ) 
				| ( ( readByte() & 0xFF ) << 24 ) );
	}

	/*
	 *	Return signed short or unsigned short values in little-endian order (16-bit data)
	 */
	final short readShortLE()
	{
		// Same little-endian layout as readShort: bytes FF 7F give 0x7FFF, and bytes 00 80 give
		// -32768 after the cast.
		int rv = ( ( readByte() & 0xFF ) << 0 ) | ( ( readByte() & 0xFF ) << 8 ) ;
		return ( short ) ( rv );
	}	
	final int readUnsignedShortLE()
	{
		// Undoes the sign extension, giving 0 to 65535.
		return readShortLE() & 0xFFFF;
	}

	/*
	 *  write bytes to buffer (taken from buf from index offset on)
	 */
	final void writeBytes( byte[] buf, int offset, int len )
	{
		int i;
		for ( i = 0; ( buf != null ) && ( len >= 0 ) && ( i < len ); ++ i )
		{				
			byte b = buf[ offset + i ];

			// Bytes are stored only while position is below length; later ones are skipped
			// without an error, though the loop still walks all len entries.
			if ( ( data != null ) && ( position < length ) )
			{
				data[ position ++ ] = b;
			}
		}	
	}

	/*
	 *  Signed short
	 */
	final short readShort()
	{
		int rv = ( ( readByte() & 0xFF ) << 0 ) | ( ( readByte() & 0xFF ) << 8 ) ;
		return ( short ) ( rv );
	}


	/*
	 * The following code is for decoding of serialized data
	 */
	public final int[] decode() 
	{
		// Parsing starts at byte 0 of data whatever the read position is.
		return ( int[] )( readValue( new ByteArrayInputStream( data ) ) );
	}

	private static int readShortFrom( InputStream is ) throws IOException 
	{
		// At end of stream read() gives -1, which the mask turns into 0xFF rather than an error.
		return ( is.read() & 0xFF ) | ( ( is.read() & 0xFF ) << 8 );
	} 

	private static Object readValue( InputStream is ) 
	{
		Object value;

		try 
		{
			// get info about value to be read
			final int info = is.read() ; 

			// element width (0 = byte, 1 = short, else int), or nesting for arrays of arrays
			final int size = info >> 4;

			// length of array in elements
			final int len;
			// In the header byte, bits 4 and up give element width or nesting, bit 3 picks a
			// 16-bit length over an 8-bit one, and bits 0 to 2 give the type. For example, 0x1A is
			// an int array whose 16-bit length is followed by sign-extended 16-bit elements.
			if ( ( info & 8 ) != 0 ) 
			{
				len = readShortFrom( is );
			} 
			else 
			{
				len = is.read();
			}

			// process array based on it's data type
			switch ( info & 7 ) 
			{
			case 0:
				value = new byte[ len ];
				for ( int i = 0; i < len; ++i ) 
				{
					( (byte[]) value )[ i ] = ( byte )( is.read() );
				}
				break;
			case 1:
				value = new short[ len ];
				if ( size == 0 ) 
				{
					for ( int i = 0; i < len; ++ i ) 
					{
						( ( short[] ) value )[ i ] = ( byte )( is.read() );
					}
				} 
				else 
				{
					for ( int i = 0; i < len; ++i ) 
					{
						( ( short[] ) value )[ i ] = ( short )( readShortFrom( is ) );
					}
				}
				break;
			case 2:
				value = new int[ len ];
				if ( size == 0 ) 
				{
					for ( int i = 0; i < len; ++i ) 
					{
						( ( int[] ) value )[ i ] = ( byte )( is.read() );
					}
				} 
				else if ( size == 1 ) 
				{
					for ( int i = 0; i < len; ++i ) 
					{
						( ( int[] ) value )[ i ] = ( short )( readShortFrom( is ) );
					}
				} 
				else 
				{
					for ( int i = 0; i < len; ++ i ) 
					{
						( ( int[] ) value )[ i ] = ( is.read() & 0xFF ) | ( ( is.read() & 0xFF ) << 8)
								| ( ( is.read() & 0xFF ) << 16 ) | ( ( is.read() & 0xFF ) << 24);
					}
				}
				break;
			default:
			{
				// Types 3 to 7 are arrays of arrays. Bits 0 and 1 choose byte, short or int
				// leaves, a size of 2 gives one level of nesting and any other size gives two, and
				// each child is parsed by this same method in turn.
				switch ( info & 3 ) 
				{
				case 0:
					if ( size == 2 ) 
					{
						value = new byte[ len ][];
					} 
					else 
					{
						value = new byte[ len ][][];
					}
					break;
				case 1:
					if ( size == 2 ) 
					{
						value = new short[ len ][];
					} 
					else 
					{
						value = new short[ len ][][];
					}
					break;
				default:
					if ( size == 2 ) 
					{
						value = new int[ len ][];
					} 
					else 
					{
						value = new int[ len ][][];
					}
					break;
				}
				for ( int i = 0; i < len; ++ i ) 
				{
					( ( Object[] )( value ) )[ i ] = readValue( is );
				}
				break;
			}
			}
		} 
		catch ( Exception ex ) 
		{
			// Any failure, such as a negative length read past the end, makes this value null; a
			// failing child only nulls its own slot, not its parent.
			value = null;
		}

		return value;
	}
}
