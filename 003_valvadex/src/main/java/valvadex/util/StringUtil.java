package valvadex.util;

import java.util.ArrayList;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Splits at any character of delim; a run of delimiters counts as one and no empty token is
	 * made. Tokens are not trimmed. A null text gives an empty array.
	 */
	public static String[] tokenizer(String s, String delim) {
		if (s == null)
			return new String[0];
		ArrayList<String> out = new ArrayList<String>();
		int len = s.length();
		// -1 between tokens, else the index of the current token's first character.
		int start = -1;
		for (int i = 0; i < len; i++) {
			// delim is a set of single characters: ", ;" splits at comma, space and semicolon.
			if (delim.indexOf(s.charAt(i)) >= 0) {
				if (start >= 0) {
					out.add(s.substring(start, i));
					start = -1;
				}
			} else if (start < 0) {
				start = i;
			}
		}
		// The last token has no delimiter after it.
		if (start >= 0) {
			out.add(s.substring(start));
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Splits at every c, keeping empty tokens ("a,,b" gives "a", "", "b"). A null text gives an
	 * empty array.
	 */
	public static String[] split(String s, char c) {
		if (s == null)
			return new String[0];
		ArrayList<String> out = new ArrayList<String>();
		int start = 0;
		int x;
		while ((x = s.indexOf(c, start)) >= 0) {
			out.add(s.substring(start, x));
			start = x + 1;
		}
		// Always adds the rest after the last c, so "a," gives "a", "" and "" gives {""}.
		out.add(s.substring(start));
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Splits at the first sep into {key, value}; without sep the result is {s}.
	 */
	public static String[] divKeyValue(String s, String sep) {
		int x = s.indexOf(sep);
		if (x < 0)
			return new String[] { s };
		// Only the first sep splits: "a=b=c" with "=" gives "a", "b=c".
		return new String[] { s.substring(0, x), s.substring(x + sep.length()) };
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Same result as trimToEmpty: null becomes "".
	 */
	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String truncate(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		return s.substring(0, max);
	}

	public static String limiting(String s, int max) {
		return truncate(s, max);
	}

	/**
	 * The part before the last delim ("a.b.C.m" and "." give "a.b.C"); s itself when delim does
	 * not occur.
	 */
	public static String cutOut(String s, String delim) {
		if (s == null || delim == null)
			return s;
		int x = s.lastIndexOf(delim);
		// A delim of "" is found at the end, so s comes back whole.
		return x < 0 ? s : s.substring(0, x);
	}

	public static String toLower(String s) {
		return s == null ? null : s.toLowerCase();
	}
}
