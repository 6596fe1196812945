package valvadex.util;

/**
 * Lenient conversions of configuration and property texts: null or unparsable text gives 0,
 * false or the empty string.
 */
public class CastUtil {
	public static int cint(String s) {
		if (s == null)
			return 0;
		// E.g. "12.7" gives 12 and "3000000000" gives Integer.MAX_VALUE, since the double cast
		// saturates.
		s = s.trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float cfloat(String s) {
		if (s == null)
			return 0;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean cboolean(String s) {
		// Only "true" in any case; "yes" or "1" give false.
		return s != null && "true".equalsIgnoreCase(s.trim());
	}

	public static String cString(Object o) {
		return o == null ? "" : o.toString();
	}
}
