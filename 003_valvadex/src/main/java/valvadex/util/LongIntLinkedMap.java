package valvadex.util;

/**
 * A hash map of long to int that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0. The entries are kept in a LinkedMap.
 */
public class LongIntLinkedMap {
	private final LinkedMap<Long, Integer> map = new LinkedMap<Long, Integer>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongIntLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
	}

	public synchronized int get(long key) {
		Integer v = map.get(key);
		// A stored 0 and a missing key both read as 0.
		return v == null ? 0 : v;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized int put(long key, int value) {
		Integer old = map.put(key, value);
		// 0 for a new key as well as for an old value of 0.
		return old == null ? 0 : old;
	}

	public synchronized void clear() {
		map.clear();
	}

	public String toString() {
		return map.toString();
	}
}
