package valvadex.util;

import java.util.Random;

/**
 * Random 64-bit ids (transaction ids, user ids); they can be negative.
 */
public class KeyGen {
	/**
	 * One shared java.util.Random, which is thread-safe; setSeed makes the sequence repeatable for
	 * every caller.
	 */
	private static final Random random = new Random();

	public static long next() {
		return random.nextLong();
	}

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}
}
