/*
 * Small shared helpers: a ranged random number, copying a table into another, and a number
 * string with its thousands grouped by commas.
 */
import java.util.Random;

/*
 * Random numbers, table copy and number formatting
 */
public final class RandomUtil
{
	/*
	 * Copy each row of src into the same row of dst
	 */
	public static void copy( int[][] src, int[][] dst )
	{
		for ( int i = 0; i < src.length; ++ i )
		{
			System.arraycopy( src[ i ], 0, dst[ i ], 0, src[ i ].length );
		}
	}

	/*
	 * Digits grouped in threes with ',': "1234567" gives "1,234,567"
	 */
	public static String formatNumber( String digits )
	{
		final StringBuffer result = new StringBuffer();
		final int length = digits.length();

		for ( int i = 0; i < length; ++ i )
		{
			// a comma goes before every digit that has a multiple of three digits after it
			if ( i > 0 && ( length - i ) % 3 == 0 )
			{
				result.append( ',' );
			}
			result.append( digits.charAt( i ) );
		}
		return result.toString();
	}

	/*
	 * Random number from min up to but not including max
	 */
	public static int nextInt( int min, int max )
	{
		return min + Math.abs( RANDOM.nextInt() % ( max - min ) );
	}

	//////////////////
	// PRIVATES   //
	//////////////////
	private static Random RANDOM = new Random( );
}
