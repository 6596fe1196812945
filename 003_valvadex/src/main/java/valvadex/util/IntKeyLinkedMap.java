package valvadex.util;

import java.util.Enumeration;

/**
 * A hash map of int keys that keeps insertion order (oldest first) and, with setMax, drops the
 * oldest entry to make room. Enumerations go on working while entries are removed.
 * The entries are kept in a LinkedMap.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedMap<Integer, V> map;

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		// The anonymous subclass sends LinkedMap's create on to create(int) here, so a subclass
		// overriding create(int) is what makes intern insert values.
		map = new LinkedMap<Integer, V>(initCapacity, loadFactor) {
			protected V create(Integer key) {
				return IntKeyLinkedMap.this.create(key);
			}
		};
	}

	public IntKeyLinkedMap() {
		map = new LinkedMap<Integer, V>() {
			protected V create(Integer key) {
				return IntKeyLinkedMap.this.create(key);
			}
		};
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public IntKeyLinkedMap<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public synchronized boolean isFull() {
		return map.isFull();
	}

	/**
	 * Reads the count without taking this lock.
	 */
	public int size() {
		return map.size();
	}

	/**
	 * Makes the value intern inserts for a missing key; null inserts nothing.
	 */
	protected V create(int key) {
		return null;
	}

	public synchronized V get(int key) {
		// The int key is boxed to Integer, so lookups go by Integer's hashCode and equals.
		return map.get(key);
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(int key) {
		return map.intern(key);
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	/**
	 * Puts the key at the newest end, moving it when present. Returns the old value.
	 */
	public synchronized V putLast(int key, V value) {
		return map.putLast(key, value);
	}

	/**
	 * Removes the oldest entry and returns its value.
	 */
	public synchronized V removeFirst() {
		return map.removeFirst();
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized IntEnumer keys() {
		// The Integer keys are unboxed one by one as the enumeration is read; removals made
		// meanwhile are passed over.
		return LinkedMap.intEnumer(map.keys());
	}

	public synchronized Enumeration<V> values() {
		return map.values();
	}

	public synchronized Enumeration<IntKeyLinkedEntry<V>> entries() {
		// Each entry is wrapped only when handed out, and the wrapper reads through to the live
		// LinkedMap entry.
		return new LinkedMap.View<LinkedMap.LinkedEntry<Integer, V>, IntKeyLinkedEntry<V>>(map.entries()) {
			IntKeyLinkedEntry<V> view(LinkedMap.LinkedEntry<Integer, V> e) {
				return new IntKeyLinkedEntry<V>(e);
			}
		};
	}

	public String toString() {
		return map.toString();
	}

	/**
	 * An entry of the map, read through: its value is the one the map holds now.
	 */
	public static class IntKeyLinkedEntry<V> {
		private final LinkedMap.LinkedEntry<Integer, V> entry;

		private IntKeyLinkedEntry(LinkedMap.LinkedEntry<Integer, V> entry) {
			this.entry = entry;
		}

		public int getKey() {
			return entry.getKey();
		}

		public V getValue() {
			return entry.getValue();
		}

		public String toString() {
			return entry.toString();
		}
	}
}
