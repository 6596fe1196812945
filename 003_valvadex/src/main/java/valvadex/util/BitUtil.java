package valvadex.util;

/**
 * Packs two ints into one long key and splits it again.
 */
public class BitUtil {
	public static long composite(int hi, int lo) {
		// The mask stops a negative lo from sign-extending over hi: composite(1, -1) is
		// 0x1ffffffff.
		return ((long) hi << 32) | (lo & 0xffffffffL);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		return (int) v;
	}
}
