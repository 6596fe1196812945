package valvadex.util;

import java.util.Arrays;

/**
 * A hash set that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * element to make room.
 * Enumerations go on working while elements are removed. The elements are kept in a LinkedMap,
 * each as its own value.
 */
public class StringLinkedSet {
	private final LinkedMap<String, String> map = new LinkedMap<String, String>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringLinkedSet setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	/**
	 * Adds s when new (it goes last) and returns null; an element already there keeps its place
	 * and is returned.
	 */
	public synchronized String put(String s) {
		// get stands in for containsKey, since each element is its own non-null value. Check and
		// insert share one lock, so two puts of the same text insert once.
		String old = map.get(s);
		if (old == null) {
			map.put(s, s);
		}
		return old;
	}

	public synchronized String remove(String s) {
		return map.remove(s);
	}

	public synchronized boolean contains(String key) {
		return map.containsKey(key);
	}

	/**
	 * The elements in insertion order.
	 */
	public synchronized String[] getArray() {
		return map.keyArray(new String[map.size()]);
	}

	public synchronized StringEnumer elements() {
		return LinkedMap.stringEnumer(map.keys());
	}

	public String toString() {
		// Takes the lock through getArray.
		return Arrays.toString(getArray());
	}
}
