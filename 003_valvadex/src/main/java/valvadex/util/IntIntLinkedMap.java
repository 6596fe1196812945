package valvadex.util;

/**
 * A hash map of int to int that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 * Enumerations go on working while entries are removed. The entries are kept in a LinkedMap.
 */
public class IntIntLinkedMap {
	private final LinkedMap<Integer, Integer> map = new LinkedMap<Integer, Integer>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public IntIntLinkedMap setMax(int max) {
		// Not synchronized, unlike get and put.
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	public synchronized int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized int put(int key, int value) {
		Integer old = map.put(key, value);
		return old == null ? 0 : old;
	}

	/**
	 * Adds v to the value of key (a missing key counts as 0) and returns the sum.
	 */
	public synchronized int add(int key, int v) {
		// Runs inside one lock with the put, so concurrent adds are not lost.
		int sum = get(key) + v;
		map.put(key, sum);
		return sum;
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized IntEnumer keys() {
		return LinkedMap.intEnumer(map.keys());
	}

	public String toString() {
		return map.toString();
	}
}
