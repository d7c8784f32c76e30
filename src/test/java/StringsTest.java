/*
 * The twelve string tables through the game's own loader (Resources.loadStrings, and for Thai the
 * sequence table that loadFonts reads), the char maps the fonts of each language use,
 * and TextShaper's joining of Arabic letters.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StringsTest
{
	private static int bootLanguage;

	@BeforeClass
	public static void boot() throws Exception
	{
		Emu.start();
		bootLanguage = Resources.language;
	}

	@AfterClass
	public static void restore() throws Exception
	{
		Resources.language = bootLanguage;
		call( "loadFonts" );
		call( "loadStrings" );
	}

	private static Object call( String name ) throws Exception
	{
		Method m = Resources.class.getDeclaredMethod( name );
		m.setAccessible( true );
		return m.invoke( null );
	}

	/* the strings of a language as getString gives them (Thai decoded, Arabic shaped) */
	private static String[] select( int language ) throws Exception
	{
		Resources.language = language;
		if ( language == 9 )
			call( "loadFonts" );
		call( "loadStrings" );
		return strings();
	}

	/* the table loaded now, through getString */
	private static String[] strings() throws Exception
	{
		Field count = Resources.class.getDeclaredField( "stringCount" );
		count.setAccessible( true );
		Method get = Resources.class.getDeclaredMethod( "getString", new Class[] { int.class } );
		get.setAccessible( true );
		String[] texts = new String[ count.getInt( null ) ];
		for ( int i = 0; i < texts.length; ++ i )
			texts[ i ] = ( String ) get.invoke( null, new Object[] { Integer.valueOf( i ) } );
		assertNull( get.invoke( null, new Object[] { Integer.valueOf( texts.length ) } ) );
		return texts;
	}

	private static int count( String[] texts, char c )
	{
		int n = 0;
		for ( int i = 0; i < texts.length; ++ i )
			for ( int k = texts[ i ].indexOf( c ); k >= 0; k = texts[ i ].indexOf( c, k + 1 ) )
				++ n;
		return n;
	}

	@Test
	public void everyLanguageLoadsItsWholeTable() throws Exception
	{
		String version = GloftTEPH.instance.getAppProperty( "MIDlet-Version" );
		for ( int language = 0; language < 12; ++ language )
		{
			String[] texts = select( language );
			assertEquals( 176, texts.length );
			assertEquals( "", texts[ 0 ] );
			assertTrue( texts[ 175 ].length() > 0 );
			assertTrue( "language " + language, texts[ 35 ].indexOf( " " + version + " " ) > 0 );
		}

		// every Thai lead-and-trailing sequence has its glyph: none became '?'
		String[] thai = select( 9 );
		Resources.language = 0;
		Method table = Resources.class.getDeclaredMethod( "loadStringTable", new Class[] { String.class } );
		table.setAccessible( true );
		table.invoke( null, new Object[] { "/94" } );
		String[] raw = strings();
		assertEquals( count( raw, '?' ), count( thai, '?' ) );
		assertTrue( thai[ 15 ].length() < raw[ 15 ].length() );
	}

	@Test
	public void everyCharALanguageDrawsIsInItsFontsMap() throws Exception
	{
		for ( int language = 0; language < 12; ++ language )
		{
			ResourceReader reader = new ResourceReader( language == 9 ? "/4" : language == 11 ? "/6" : "/3" );
			int[] codes = new int[ ( reader.getLength() - 3 ) / 2 ];
			for ( int i = 0; i < codes.length; ++ i )
				codes[ i ] = ( reader.data[ 2 * i + 3 ] & 0xff ) | ( reader.data[ 2 * i + 4 ] & 0xff ) << 8;
			if ( language == 11 )
			{
				int[] decoded = reader.decode();
				for ( int i = 0; i < codes.length; ++ i )
					assertEquals( codes[ i ], decoded[ i ] & 0xffff );
			}
			StringBuffer map = new StringBuffer();
			for ( int i = 0; i < codes.length; ++ i )
				map.append( ( char ) codes[ i ] );

			String[] texts = select( language );
			for ( int i = 0; i < texts.length; ++ i )
			{
				String drawn = texts[ i ] + texts[ i ].toUpperCase();
				for ( int k = 0; k < drawn.length(); ++ k )
					assertTrue( "language " + language + " string " + i + " char " + Integer.toHexString( drawn.charAt( k ) ),
							map.toString().indexOf( drawn.charAt( k ) ) >= 0 );
			}
		}
	}

	@Test
	public void shapeJoinsLettersByTheirNeighbours()
	{
		// seen initial, lam medial, alef final, meem isolated (alef does not join forward)
		char[] word = "\u0633\u0644\u0627\u0645 \u062f\u0628".toCharArray();
		TextShaper.shape( word, word.length );
		assertEquals( "\ufeb3\ufee0\ufe8e\ufee1 \ufea9\ufe8f", new String( word ) );

		// only the first length chars are shaped, and the next one is not looked at
		char[] part = "\u0628\u0628".toCharArray();
		TextShaper.shape( part, 1 );
		assertEquals( "\ufe8f\u0628", new String( part ) );
	}
}
