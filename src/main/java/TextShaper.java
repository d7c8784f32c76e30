/*
 * Joins Arabic text for the Arabic fonts (language 11). shape replaces each letter U+0621..U+064A
 * in place by the presentation form (U+FE80..U+FEF4) its neighbours call for: isolated, final,
 * initial or medial. A letter joins the one before it when that one joins forward (the
 * dual-joining letters and tatweel), and the one after it when it is dual-joining itself and the
 * next one joins backward. Hamza never joins; alef, dal, thal, reh, zain, waw, teh marbuta and
 * alef maksura join only backward. Other chars are kept and break the joining.
 */
public final class TextShaper
{
	/**
	 * Isolated form of each letter U+0621..U+064A; its final, initial and medial forms follow it.
	 * 0 for the codes that have no forms (U+063B..U+0640).
	 */
	private static final char[] ISOLATED =
		{
			0xFE80, 0xFE81, 0xFE83, 0xFE85, 0xFE87, 0xFE89, 0xFE8D, 0xFE8F,
			0xFE93, 0xFE95, 0xFE99, 0xFE9D, 0xFEA1, 0xFEA5, 0xFEA9, 0xFEAB,
			0xFEAD, 0xFEAF, 0xFEB1, 0xFEB5, 0xFEB9, 0xFEBD, 0xFEC1, 0xFEC5,
			0xFEC9, 0xFECD, 0, 0, 0, 0, 0, 0,
			0xFED1, 0xFED5, 0xFED9, 0xFEDD, 0xFEE1, 0xFEE5, 0xFEE9, 0xFEED,
			0xFEEF, 0xFEF1
		};

	/**
	 * Number of forms of each letter U+0621..U+064A: 1 never joins, 2 joins only the letter
	 * before it, 4 joins both sides. Tatweel (U+0640) joins both sides but keeps its code.
	 */
	private static final byte[] FORMS =
		{
			1, 2, 2, 2, 2, 4, 2, 4,
			2, 4, 4, 4, 4, 4, 2, 2,
			2, 2, 4, 4, 4, 4, 4, 4,
			4, 4, 0, 0, 0, 0, 0, 4,
			4, 4, 4, 4, 4, 4, 4, 2,
			2, 4
		};

	private static int formCount( char c )
	{
		if ( c < 0x0621 || c > 0x064A )
			return 0;

		return FORMS[ c - 0x0621 ];
	}

	/*
	 * Shapes the first length chars of text in place
	 */
	static void shape( char[] text, int length )
	{
		// the char before the current one as it was before shaping
		char previous = 0;

		for ( int i = 0; i < length; ++ i )
		{
			char c = text[ i ];
			int forms = formCount( c );

			if ( forms > 0 && ISOLATED[ c - 0x0621 ] != 0 )
			{
				boolean joinsBefore = forms > 1 && formCount( previous ) == 4;
				boolean joinsAfter = forms == 4 && i + 1 < length && formCount( text[ i + 1 ] ) > 1;

				// isolated + 0, final + 1, initial + 2, medial + 3
				text[ i ] = ( char )( ISOLATED[ c - 0x0621 ] + ( joinsBefore ? ( joinsAfter ? 3 : 1 ) : ( joinsAfter ? 2 : 0 ) ) );
			}

			previous = c;
		}
	}
}
