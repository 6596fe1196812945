package valvadex.util;

/**
 * Wraps text in ANSI colour codes for console and log output.
 */
public class AnsiPrint {
	private static final String RESET = "\u001B[0m";
	private static final String RED = "\u001B[31m";
	private static final String GREEN = "\u001B[32m";
	private static final String YELLOW = "\u001B[33m";

	/**
	 * RESET follows the text so the colour does not run into what is printed next; null prints as
	 * "null".
	 */
	public static String red(Object s) {
		return RED + s + RESET;
	}

	public static String green(Object s) {
		return GREEN + s + RESET;
	}

	public static String yellow(Object s) {
		return YELLOW + s + RESET;
	}
}
