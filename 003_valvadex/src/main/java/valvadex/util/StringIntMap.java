package valvadex.util;

import java.util.HashMap;

/**
 * A map of text to int; a missing key reads as 0.
 */
public class StringIntMap {
	private final HashMap<String, Integer> map = new HashMap<String, Integer>();

	public synchronized int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v.intValue();
	}

	/**
	 * Returns the previous value, or 0 when there was none, so a stored 0 and a missing key look
	 * alike.
	 */
	public synchronized int put(String key, int value) {
		Integer old = map.put(key, value);
		return old == null ? 0 : old.intValue();
	}
}
