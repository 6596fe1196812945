/*
 * Compares strings, byte arrays and ints; equals treats two nulls as equal.
 */
package valvadex.util;

import java.util.Arrays;

/**
 * Null-safe comparisons; null sorts before any value.
 */
public class CompareUtil {
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static int compareTo(int a, int b) {
		// Returns only -1, 0 or 1, avoiding the overflow that a - b gives for MIN_VALUE and 1.
		return a < b ? -1 : (a == b ? 0 : 1);
	}

	public static int compareTo(String a, String b) {
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}
}
