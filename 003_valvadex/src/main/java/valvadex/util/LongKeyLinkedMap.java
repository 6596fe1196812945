package valvadex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash map that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * entry to make room. Enumerations go on working while entries are removed.
 */
public class LongKeyLinkedMap<V> {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private LongKeyLinkedEntry<V>[] table;
	private final LongKeyLinkedEntry<V> header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public LongKeyLinkedMap(int initCapacity, float loadFactor) {
		if (initCapacity < 0)
			throw new IllegalArgumentException("Capacity Error: " + initCapacity);
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Load Factor Error: " + loadFactor);
		if (initCapacity == 0)
			initCapacity = 1;
		this.loadFactor = loadFactor;
		this.table = new LongKeyLinkedEntry[initCapacity];
		this.header = new LongKeyLinkedEntry<V>(0, null, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (initCapacity * loadFactor);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongKeyLinkedMap<V> setMax(int max) {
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
	protected V create(long key) {
		return null;
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(long key) {
		LongKeyLinkedEntry<V> e = find(key);
		if (e != null)
			return e.value;
		V v = create(key);
		if (v == null)
			return null;
		insert(key, v);
		return v;
	}

	public synchronized void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		// marks every entry as removed for enumerations still under way
		for (LongKeyLinkedEntry<V> e = header.link_next; e != header; e = e.link_next) {
			e.link_prev = null;
		}
		header.link_next = header.link_prev = header;
		count = 0;
	}

	private static int hash(long key) {
		return (int) (key ^ (key >>> 32)) & Integer.MAX_VALUE;
	}

	private LongKeyLinkedEntry<V> find(long key) {
		LongKeyLinkedEntry<V>[] tab = table;
		for (LongKeyLinkedEntry<V> e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	private void insert(long key, V value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		LongKeyLinkedEntry<V>[] tab = table;
		int index = hash(key) % tab.length;
		LongKeyLinkedEntry<V> e = new LongKeyLinkedEntry<V>(key, value, tab[index]);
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
	private void unlink(LongKeyLinkedEntry<V> e) {
		LongKeyLinkedEntry<V>[] tab = table;
		int index = hash(e.key) % tab.length;
		for (LongKeyLinkedEntry<V> x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		LongKeyLinkedEntry<V>[] old = table;
		LongKeyLinkedEntry<V>[] tab = new LongKeyLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (LongKeyLinkedEntry<V> e = old[i]; e != null;) {
				LongKeyLinkedEntry<V> next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public synchronized Enumeration<V> values() {
		return new Enumer(VALUES);
	}

	private static final int VALUES = 1;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements Enumeration<V> {
		private final int type;
		private LongKeyLinkedEntry<V> entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (LongKeyLinkedMap.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private LongKeyLinkedEntry<V> next() {
			synchronized (LongKeyLinkedMap.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				LongKeyLinkedEntry<V> e = entry;
				entry = e.link_next;
				return e;
			}
		}

		public V nextElement() {
			return next().value;
		}
	}

	private static class LongKeyLinkedEntry<V> {
		private final long key;
		private V value;
		private LongKeyLinkedEntry<V> hash_next;
		private LongKeyLinkedEntry<V> link_next, link_prev;

		private LongKeyLinkedEntry(long key, V value, LongKeyLinkedEntry<V> next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}
	}
}
