package valvadex.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash map that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * entry to make room. Enumerations go on working while entries are removed.
 * The typed maps and sets of this package (IntKeyLinkedMap, StringLinkedSet, ...) keep their
 * entries in one of these.
 */
public class LinkedMap<K, V> {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private LinkedEntry<K, V>[] table;
	/**
	 * header is the sentinel of a circular list: link_next is the oldest entry, link_prev the
	 * newest, and both point to header when the map is empty.
	 */
	private final LinkedEntry<K, V> header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public LinkedMap(int initCapacity, float loadFactor) {
		if (initCapacity < 0)
			throw new IllegalArgumentException("Capacity Error: " + initCapacity);
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Load Factor Error: " + loadFactor);
		// A capacity of 1 at least keeps the modulo in find and insert from dividing by zero.
		if (initCapacity == 0)
			initCapacity = 1;
		this.loadFactor = loadFactor;
		this.table = new LinkedEntry[initCapacity];
		this.header = new LinkedEntry<K, V>(null, null, null);
		this.header.link_next = this.header.link_prev = this.header;
		// With the defaults, 101 * 0.75 gives 75, so the 76th insert rehashes to 203 buckets, with
		// a threshold of 152.
		this.threshold = (int) (initCapacity * loadFactor);
	}

	public LinkedMap() {
		this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LinkedMap<K, V> setMax(int max) {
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
	protected V create(K key) {
		return null;
	}

	public synchronized boolean containsKey(K key) {
		return find(key) != null;
	}

	public synchronized V get(K key) {
		LinkedEntry<K, V> e = find(key);
		return e == null ? null : e.value;
	}

	/**
	 * The value of key, created and inserted when missing; null when create gives null.
	 */
	public synchronized V intern(K key) {
		// create runs while this map's lock is held.
		LinkedEntry<K, V> e = find(key);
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
	public synchronized V put(K key, V value) {
		LinkedEntry<K, V> e = find(key);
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
	synchronized V putLast(K key, V value) {
		LinkedEntry<K, V> e = find(key);
		if (e != null) {
			// a new entry takes the place, so an enumeration standing on the old one goes on
			unlink(e);
		}
		insert(key, value);
		// e was unlinked, but it still holds the value it had.
		return e == null ? null : e.value;
	}

	public synchronized V remove(K key) {
		LinkedEntry<K, V> e = find(key);
		if (e == null)
			return null;
		unlink(e);
		return e.value;
	}

	/**
	 * Removes the oldest entry and returns its value.
	 */
	synchronized V removeFirst() {
		if (count == 0)
			return null;
		LinkedEntry<K, V> e = header.link_next;
		unlink(e);
		return e.value;
	}

	public synchronized void clear() {
		// The table keeps its grown length; only the entries go.
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		// marks every entry as removed for enumerations still under way
		for (LinkedEntry<K, V> e = header.link_next; e != header; e = e.link_next) {
			e.link_prev = null;
		}
		header.link_next = header.link_prev = header;
		count = 0;
	}

	/**
	 * Reorders the entries by the comparator.
	 */
	synchronized void sort(Comparator<? super LinkedEntry<K, V>> c) {
		LinkedEntry<K, V>[] arr = new LinkedEntry[count];
		int i = 0;
		for (LinkedEntry<K, V> e = header.link_next; e != header; e = e.link_next) {
			arr[i++] = e;
		}
		// Arrays.sort on objects is stable, so entries that compare equal keep their insertion
		// order.
		Arrays.sort(arr, c);
		LinkedEntry<K, V> prev = header;
		for (i = 0; i < arr.length; i++) {
			prev.link_next = arr[i];
			arr[i].link_prev = prev;
			prev = arr[i];
		}
		prev.link_next = header;
		header.link_prev = prev;
	}

	/**
	 * The keys in the current order, in arr when it is large enough (as Collection.toArray).
	 */
	synchronized K[] keyArray(K[] arr) {
		if (arr.length < count) {
			// A new array of the same component type as arr, made by reflection as in
			// Collection.toArray.
			arr = (K[]) Array.newInstance(arr.getClass().getComponentType(), count);
		}
		int i = 0;
		for (LinkedEntry<K, V> e = header.link_next; e != header; e = e.link_next) {
			arr[i++] = e.key;
		}
		if (i < arr.length) {
			// A null after the last key marks the end when arr is longer than needed.
			arr[i] = null;
		}
		return arr;
	}

	private static int hash(Object key) {
		// Clearing the sign bit keeps hash % length non-negative; a null key throws
		// NullPointerException here.
		return key.hashCode() & Integer.MAX_VALUE;
	}

	private LinkedEntry<K, V> find(K key) {
		LinkedEntry<K, V>[] tab = table;
		for (LinkedEntry<K, V> e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key.equals(key))
				return e;
		}
		return null;
	}

	private void insert(K key, V value) {
		if (max > 0) {
			// Drops the oldest entries until there is room, so after setMax lowered the limit
			// several go at once.
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		// Checked after eviction, so a map kept at its max does not grow for nothing.
		if (count >= threshold) {
			rehash();
		}
		LinkedEntry<K, V>[] tab = table;
		int index = hash(key) % tab.length;
		// The new entry goes first in its bucket chain and last in the order.
		LinkedEntry<K, V> e = new LinkedEntry<K, V>(key, value, tab[index]);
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
	private void unlink(LinkedEntry<K, V> e) {
		LinkedEntry<K, V>[] tab = table;
		int index = hash(e.key) % tab.length;
		// The bucket is searched by identity, so only this very entry is taken out.
		for (LinkedEntry<K, V> x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
			if (x == e) {
				if (prev == null)
					tab[index] = x.hash_next;
				else
					prev.hash_next = x.hash_next;
				break;
			}
		}
		// e must still be linked; a removed entry has a null link_prev.
		e.link_prev.link_next = e.link_next;
		e.link_next.link_prev = e.link_prev;
		e.link_prev = null;
		count--;
	}

	private void rehash() {
		LinkedEntry<K, V>[] old = table;
		// 2n+1 keeps the bucket count odd: 101, 203, 407.
		LinkedEntry<K, V>[] tab = new LinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (LinkedEntry<K, V> e = old[i]; e != null;) {
				LinkedEntry<K, V> next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public synchronized Enumeration<K> keys() {
		return new Enumer(KEYS);
	}

	public synchronized Enumeration<V> values() {
		return new Enumer(VALUES);
	}

	public synchronized Enumeration<LinkedEntry<K, V>> entries() {
		return new Enumer(ENTRIES);
	}

	private static final int ENTRIES = 1;
	private static final int KEYS = 2;
	private static final int VALUES = 3;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements Enumeration {
		private final int type;
		/**
		 * Starts at the oldest entry; entries appended later are still reached, since the walk
		 * ends only at header.
		 */
		private LinkedEntry<K, V> entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			// A removed entry's link_next can lead to another removed entry, so this keeps going
			// until a live entry or header.
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (LinkedMap.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private LinkedEntry<K, V> next() {
			synchronized (LinkedMap.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				LinkedEntry<K, V> e = entry;
				// The enumeration moves past e before returning it, so removing e afterwards
				// leaves the walk intact.
				entry = e.link_next;
				return e;
			}
		}

		public Object nextElement() {
			LinkedEntry<K, V> e = next();
			// Key or value is read after the lock is released, so the value is whatever the entry
			// holds at that moment.
			return type == KEYS ? e.key : (type == VALUES ? e.value : e);
		}
	}

	/**
	 * The int keys of en, for the maps keyed by int.
	 */
	static IntEnumer intEnumer(final Enumeration<Integer> en) {
		return new IntEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public int nextInt() {
				return en.nextElement();
			}
		};
	}

	/**
	 * The String keys of en, for the maps and sets keyed by String.
	 */
	static StringEnumer stringEnumer(final Enumeration<String> en) {
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public String nextString() {
				return en.nextElement();
			}
		};
	}

	/**
	 * Hands out each element of en as view makes it, e.g. an entry as the entry type of a
	 * typed map.
	 */
	abstract static class View<S, T> implements Enumeration<T> {
		private final Enumeration<S> en;

		View(Enumeration<S> en) {
			this.en = en;
		}

		abstract T view(S s);

		public boolean hasMoreElements() {
			return en.hasMoreElements();
		}

		public T nextElement() {
			return view(en.nextElement());
		}
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (LinkedEntry<K, V> e = header.link_next; e != header; e = e.link_next) {
			sb.append(sb.length() > 1 ? ", " : "").append(e);
		}
		return sb.append('}').toString();
	}

	public static class LinkedEntry<K, V> {
		private final K key;
		private V value;
		private LinkedEntry<K, V> hash_next;
		private LinkedEntry<K, V> link_next, link_prev;

		private LinkedEntry(K key, V value, LinkedEntry<K, V> next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}

		public K getKey() {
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
