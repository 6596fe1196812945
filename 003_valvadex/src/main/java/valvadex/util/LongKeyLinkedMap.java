package valvadex.util;

import java.util.Enumeration;

/**
 * A hash map that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * entry to make room. Enumerations go on working while entries are removed.
 * The entries are kept in a LinkedMap.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedMap<Long, V> map;

	public LongKeyLinkedMap(int initCapacity, float loadFactor) {
		// Forwards LinkedMap's create to create(long) with the key unboxed, so a subclass
		// overriding create(long) fills intern.
		map = new LinkedMap<Long, V>(initCapacity, loadFactor) {
			protected V create(Long key) {
				return LongKeyLinkedMap.this.create(key);
			}
		};
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongKeyLinkedMap<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public synchronized boolean isFull() {
		return map.isFull();
	}

	public int size() {
		return map.size();
	}

	/**
	 * Makes the value intern inserts for a missing key; null inserts nothing.
	 */
	protected V create(long key) {
		return null;
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(long key) {
		// The key is boxed to Long; create runs while both this object's lock and the map's lock
		// are held.
		return map.intern(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized Enumeration<V> values() {
		// Removals made while the enumeration is read are passed over.
		return map.values();
	}
}
