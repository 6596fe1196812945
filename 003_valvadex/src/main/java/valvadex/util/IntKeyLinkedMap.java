package valvadex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash map of int keys that keeps insertion order (oldest first) and, with setMax, drops the
 * oldest entry to make room. Enumerations go on working while entries are removed.
 */
public class IntKeyLinkedMap<V> {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private IntKeyLinkedEntry<V>[] table;
	private final IntKeyLinkedEntry<V> header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		if (initCapacity < 0)
			throw new IllegalArgumentException("Capacity Error: " + initCapacity);
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Load Factor Error: " + loadFactor);
		if (initCapacity == 0)
			initCapacity = 1;
		this.loadFactor = loadFactor;
		this.table = new IntKeyLinkedEntry[initCapacity];
		this.header = new IntKeyLinkedEntry<V>(0, null, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (initCapacity * loadFactor);
	}

	public IntKeyLinkedMap() {
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public IntKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized boolean isFull() {
		return max > 0 && count >= max;
	}

	public int size() {
		return count;
	}

	/**
	 * Makes the value intern inserts for a missing key; null inserts nothing.
	 */
	protected V create(int key) {
		return null;
	}

	public synchronized V get(int key) {
		IntKeyLinkedEntry<V> e = find(key);
		return e == null ? null : e.value;
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(int key) {
		IntKeyLinkedEntry<V> e = find(key);
		if (e != null)
			return e.value;
		V v = create(key);
		if (v == null)
			return null;
		insert(key, v);
		return v;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized V put(int key, V value) {
		IntKeyLinkedEntry<V> e = find(key);
		if (e != null) {
			V old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		return null;
	}

	/**
	 * Puts the key at the newest end, moving it when present. Returns the old value.
	 */
	public synchronized V putLast(int key, V value) {
		IntKeyLinkedEntry<V> e = find(key);
		if (e != null) {
			// a new entry takes the place, so an enumeration standing on the old one goes on
			unlink(e);
		}
		insert(key, value);
		return e == null ? null : e.value;
	}

	/**
	 * Removes the oldest entry and returns its value.
	 */
	public synchronized V removeFirst() {
		if (count == 0)
			return null;
		IntKeyLinkedEntry<V> e = header.link_next;
		unlink(e);
		return e.value;
	}

	public synchronized void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		// marks every entry as removed for enumerations still under way
		for (IntKeyLinkedEntry<V> e = header.link_next; e != header; e = e.link_next) {
			e.link_prev = null;
		}
		header.link_next = header.link_prev = header;
		count = 0;
	}

	private static int hash(int key) {
		return key & Integer.MAX_VALUE;
	}

	private IntKeyLinkedEntry<V> find(int key) {
		IntKeyLinkedEntry<V>[] tab = table;
		for (IntKeyLinkedEntry<V> e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	private void insert(int key, V value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		IntKeyLinkedEntry<V>[] tab = table;
		int index = hash(key) % tab.length;
		IntKeyLinkedEntry<V> e = new IntKeyLinkedEntry<V>(key, value, tab[index]);
		tab[index] = e;
		e.link_prev = header.link_prev;
		e.link_next = header;
		header.link_prev.link_next = e;
		header.link_prev = e;
		count++;
	}

	/**
	 * Takes the entry out of its bucket and of the order. Its link_next is left as it was, so an
	 * enumeration holding it still reaches the following entries; a null link_prev marks it as
	 * removed, so that enumerations pass over it.
	 */
	private void unlink(IntKeyLinkedEntry<V> e) {
		IntKeyLinkedEntry<V>[] tab = table;
		int index = hash(e.key) % tab.length;
		for (IntKeyLinkedEntry<V> x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
			if (x == e) {
				if (prev == null)
					tab[index] = x.hash_next;
				else
					prev.hash_next = x.hash_next;
				break;
			}
		}
		e.link_prev.link_next = e.link_next;
		e.link_next.link_prev = e.link_prev;
		e.link_prev = null;
		count--;
	}

	private void rehash() {
		IntKeyLinkedEntry<V>[] old = table;
		IntKeyLinkedEntry<V>[] tab = new IntKeyLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (IntKeyLinkedEntry<V> e = old[i]; e != null;) {
				IntKeyLinkedEntry<V> next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public synchronized IntEnumer keys() {
		return new Enumer(KEYS);
	}

	public synchronized Enumeration<V> values() {
		return new Enumer(VALUES);
	}

	public synchronized Enumeration<IntKeyLinkedEntry<V>> entries() {
		return new Enumer(ENTRIES);
	}

	private static final int ENTRIES = 1;
	private static final int KEYS = 2;
	private static final int VALUES = 3;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements Enumeration, IntEnumer {
		private final int type;
		private IntKeyLinkedEntry<V> entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (IntKeyLinkedMap.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private IntKeyLinkedEntry<V> next() {
			synchronized (IntKeyLinkedMap.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				IntKeyLinkedEntry<V> e = entry;
				entry = e.link_next;
				return e;
			}
		}

		public Object nextElement() {
			IntKeyLinkedEntry<V> e = next();
			return type == VALUES ? e.value : e;
		}

		public int nextInt() {
			return next().key;
		}
	}

	public static class IntKeyLinkedEntry<V> {
		private final int key;
		private V value;
		private IntKeyLinkedEntry<V> hash_next;
		private IntKeyLinkedEntry<V> link_next, link_prev;

		private IntKeyLinkedEntry(int key, V value, IntKeyLinkedEntry<V> next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public String toString() {
			return key + "=" + value;
		}
	}
}
