package valvadex.util;

/**
 * A hash map of String to long that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0. The entries are kept in a LinkedMap.
 */
public class StringLongLinkedMap {
	private final LinkedMap<String, Long> map = new LinkedMap<String, Long>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringLongLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
	}

	public synchronized long get(String key) {
		Long v = map.get(key);
		// Values come only from put of a primitive, so never null. A stored 0 and a missing key
		// both read 0.
		return v == null ? 0 : v;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized long put(String key, long value) {
		// Returns 0 when the key is new, as for a stored 0.
		Long old = map.put(key, value);
		return old == null ? 0 : old;
	}
}
