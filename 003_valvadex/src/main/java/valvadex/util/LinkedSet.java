package valvadex.util;

/**
 * A hash set that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * element to make room. The elements are kept in a LinkedMap, each as its own value.
 */
public class LinkedSet<V> {
	/**
	 * Built with the default capacity of 101 and load factor 0.75.
	 */
	private final LinkedMap<V, V> map = new LinkedMap<V, V>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LinkedSet<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	/**
	 * Adds v when new (it goes last); an element already there keeps its place.
	 */
	public synchronized void put(V v) {
		// An existing element is left alone, so the first instance stored stays as its value and
		// keeps its place.
		if (!map.containsKey(v)) {
			map.put(v, v);
		}
	}

	public synchronized boolean contains(V key) {
		return map.containsKey(key);
	}

	/**
	 * The elements in insertion order, in arr when it is large enough (as Collection.toArray).
	 */
	public synchronized V[] getArray(V[] arr) {
		// The elements come back as the key instances first put.
		return map.keyArray(arr);
	}
}
