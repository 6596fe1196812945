package valvadex.util;

import java.lang.reflect.Array;

/**
 * A hash set that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * element to make room.
 */
public class LinkedSet<V> {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private LinkedSetEntry<V>[] table;
	private final LinkedSetEntry<V> header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public LinkedSet() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new LinkedSetEntry[DEFAULT_CAPACITY];
		this.header = new LinkedSetEntry<V>(null, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LinkedSet<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public int size() {
		return count;
	}

	/**
	 * Adds v when new (it goes last); an element already there keeps its place.
	 */
	public synchronized void put(V v) {
		if (find(v) == null) {
			insert(v);
		}
	}

	public synchronized boolean contains(V key) {
		return find(key) != null;
	}

	/**
	 * The elements in insertion order, in arr when it is large enough (as Collection.toArray).
	 */
	public synchronized V[] getArray(V[] arr) {
		if (arr.length < count) {
			arr = (V[]) Array.newInstance(arr.getClass().getComponentType(), count);
		}
		int i = 0;
		for (LinkedSetEntry<V> e = header.link_next; e != header; e = e.link_next) {
			arr[i++] = e.key;
		}
		if (i < arr.length) {
			arr[i] = null;
		}
		return arr;
	}

	private static int hash(Object key) {
		return key.hashCode() & Integer.MAX_VALUE;
	}

	private LinkedSetEntry<V> find(V key) {
		LinkedSetEntry<V>[] tab = table;
		for (LinkedSetEntry<V> e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key.equals(key))
				return e;
		}
		return null;
	}

	private void insert(V key) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		LinkedSetEntry<V>[] tab = table;
		int index = hash(key) % tab.length;
		LinkedSetEntry<V> e = new LinkedSetEntry<V>(key, tab[index]);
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
	private void unlink(LinkedSetEntry<V> e) {
		LinkedSetEntry<V>[] tab = table;
		int index = hash(e.key) % tab.length;
		for (LinkedSetEntry<V> x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		LinkedSetEntry<V>[] old = table;
		LinkedSetEntry<V>[] tab = new LinkedSetEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (LinkedSetEntry<V> e = old[i]; e != null;) {
				LinkedSetEntry<V> next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	private static class LinkedSetEntry<V> {
		private final V key;
		private LinkedSetEntry<V> hash_next;
		private LinkedSetEntry<V> link_next, link_prev;

		private LinkedSetEntry(V key, LinkedSetEntry<V> next) {
			this.key = key;
			this.hash_next = next;
		}
	}
}
