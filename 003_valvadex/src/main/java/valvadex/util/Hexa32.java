package valvadex.util;

/**
 * A long as text in base 32 (digits 0-9 and a-v), a '-' in front of negative values; used where
 * an id travels as a cookie value.
 */
public class Hexa32 {
	public static String toString32(long v) {
		// E.g. 1000 becomes "v8" (31 * 32 + 8).
		return Long.toString(v, 32);
	}

	/**
	 * Inverse of toString32; a text that is not such a number throws NumberFormatException.
	 */
	public static long toLong32(String s) {
		return Long.parseLong(s.trim(), 32);
	}
}
