package valvadex.util;

import java.util.Enumeration;

/**
 * A hash map that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * entry to make room. Enumerations go on working while entries are removed.
 * The entries are kept in a LinkedMap.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedMap<String, V> map;

	public StringKeyLinkedMap() {
		// The inner map asks this object, so a subclass overriding create decides what intern
		// inserts.
		map = new LinkedMap<String, V>() {
			protected V create(String key) {
				return StringKeyLinkedMap.this.create(key);
			}
		};
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringKeyLinkedMap<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	/**
	 * Makes the value intern inserts for a missing key; null inserts nothing.
	 */
	protected V create(String key) {
		return null;
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(String key) {
		return map.intern(key);
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized V put(String key, V value) {
		return map.put(key, value);
	}

	public synchronized V remove(String key) {
		return map.remove(key);
	}

	/**
	 * Made under the lock, but the caller walks it afterwards without holding it.
	 */
	public synchronized StringEnumer keys() {
		return LinkedMap.stringEnumer(map.keys());
	}

	/**
	 * Made under the lock, but walked afterwards without it.
	 */
	public synchronized Enumeration<V> values() {
		return map.values();
	}

	public String toString() {
		return map.toString();
	}
}
