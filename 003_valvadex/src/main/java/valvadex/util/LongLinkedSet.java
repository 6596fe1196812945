package valvadex.util;

/**
 * A hash set that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * element to make room. The elements are kept in a LinkedMap, each as its own value.
 */
public class LongLinkedSet {
	private final LinkedMap<Long, Long> map = new LinkedMap<Long, Long>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongLinkedSet setMax(int max) {
		map.setMax(max);
		return this;
	}

	/**
	 * Adds v when new (it goes last); an element already there keeps its place.
	 */
	public synchronized void put(long v) {
		// A value already present keeps its place in the order.
		if (!map.containsKey(v)) {
			map.put(v, v);
		}
	}

	public synchronized boolean contains(long key) {
		return map.containsKey(key);
	}
}
