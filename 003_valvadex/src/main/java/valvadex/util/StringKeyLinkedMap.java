package valvadex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash map that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * entry to make room. Enumerations go on working while entries are removed.
 */
public class StringKeyLinkedMap<V> {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private StringKeyLinkedEntry<V>[] table;
	private final StringKeyLinkedEntry<V> header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public StringKeyLinkedMap() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new StringKeyLinkedEntry[DEFAULT_CAPACITY];
		this.header = new StringKeyLinkedEntry<V>(null, null, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public int size() {
		return count;
	}

	/**
	 * Makes the value intern inserts for a missing key; null inserts nothing.
	 */
	protected V create(String key) {
		return null;
	}

	public synchronized boolean containsKey(String key) {
		return find(key) != null;
	}

	public synchronized V get(String key) {
		StringKeyLinkedEntry<V> e = find(key);
		return e == null ? null : e.value;
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(String key) {
		StringKeyLinkedEntry<V> e = find(key);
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
	public synchronized V put(String key, V value) {
		StringKeyLinkedEntry<V> e = find(key);
		if (e != null) {
			V old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		return null;
	}

	public synchronized V remove(String key) {
		StringKeyLinkedEntry<V> e = find(key);
		if (e == null)
			return null;
		unlink(e);
		return e.value;
	}

	private static int hash(String key) {
		return key.hashCode() & Integer.MAX_VALUE;
	}

	private StringKeyLinkedEntry<V> find(String key) {
		StringKeyLinkedEntry<V>[] tab = table;
		for (StringKeyLinkedEntry<V> e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key.equals(key))
				return e;
		}
		return null;
	}

	private void insert(String key, V value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		StringKeyLinkedEntry<V>[] tab = table;
		int index = hash(key) % tab.length;
		StringKeyLinkedEntry<V> e = new StringKeyLinkedEntry<V>(key, value, tab[index]);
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
	private void unlink(StringKeyLinkedEntry<V> e) {
		StringKeyLinkedEntry<V>[] tab = table;
		int index = hash(e.key) % tab.length;
		for (StringKeyLinkedEntry<V> x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		StringKeyLinkedEntry<V>[] old = table;
		StringKeyLinkedEntry<V>[] tab = new StringKeyLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (StringKeyLinkedEntry<V> e = old[i]; e != null;) {
				StringKeyLinkedEntry<V> next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public synchronized StringEnumer keys() {
		return new Enumer(KEYS);
	}

	public synchronized Enumeration<V> values() {
		return new Enumer(VALUES);
	}

	private static final int KEYS = 1;
	private static final int VALUES = 2;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements Enumeration, StringEnumer {
		private final int type;
		private StringKeyLinkedEntry<V> entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (StringKeyLinkedMap.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private StringKeyLinkedEntry<V> next() {
			synchronized (StringKeyLinkedMap.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				StringKeyLinkedEntry<V> e = entry;
				entry = e.link_next;
				return e;
			}
		}

		public Object nextElement() {
			StringKeyLinkedEntry<V> e = next();
			return type == KEYS ? e.key : e.value;
		}

		public String nextString() {
			return next().key;
		}
	}

	private static class StringKeyLinkedEntry<V> {
		private final String key;
		private V value;
		private StringKeyLinkedEntry<V> hash_next;
		private StringKeyLinkedEntry<V> link_next, link_prev;

		private StringKeyLinkedEntry(String key, V value, StringKeyLinkedEntry<V> next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}
	}
}
