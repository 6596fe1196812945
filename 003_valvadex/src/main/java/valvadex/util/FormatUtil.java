/*
 * Formats numbers with a DecimalFormat built anew on each call.
 */
package valvadex.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatUtil {
	/**
	 * Two decimals with a '.' separator, e.g. 12.5f gives "12.50".
	 */
	public static String prt2(float v) {
		return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
	}

	/**
	 * Unlike prt2 this uses the default locale's symbols, so separators may vary.
	 */
	public static String print(long v, String pattern) {
		return new DecimalFormat(pattern).format(v);
	}
}
