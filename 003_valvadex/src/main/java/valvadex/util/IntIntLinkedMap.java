package valvadex.util;

import java.util.NoSuchElementException;

/**
 * A hash map of int to int that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 * Enumerations go on working while entries are removed.
 */
public class IntIntLinkedMap {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private IntIntLinkedEntry[] table;
	private final IntIntLinkedEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public IntIntLinkedMap() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new IntIntLinkedEntry[DEFAULT_CAPACITY];
		this.header = new IntIntLinkedEntry(0, 0, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public IntIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public int size() {
		return count;
	}

	public synchronized int get(int key) {
		IntIntLinkedEntry e = find(key);
		return e == null ? 0 : e.value;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized int put(int key, int value) {
		IntIntLinkedEntry e = find(key);
		if (e != null) {
			int old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		return 0;
	}

	/**
	 * Adds v to the value of key (a missing key counts as 0) and returns the sum.
	 */
	public synchronized int add(int key, int v) {
		IntIntLinkedEntry e = find(key);
		if (e != null) {
			e.value += v;
			return e.value;
		}
		insert(key, v);
		return v;
	}

	public synchronized void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		// marks every entry as removed for enumerations still under way
		for (IntIntLinkedEntry e = header.link_next; e != header; e = e.link_next) {
			e.link_prev = null;
		}
		header.link_next = header.link_prev = header;
		count = 0;
	}

	private static int hash(int key) {
		return key & Integer.MAX_VALUE;
	}

	private IntIntLinkedEntry find(int key) {
		IntIntLinkedEntry[] tab = table;
		for (IntIntLinkedEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	private void insert(int key, int value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		IntIntLinkedEntry[] tab = table;
		int index = hash(key) % tab.length;
		IntIntLinkedEntry e = new IntIntLinkedEntry(key, value, tab[index]);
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
	private void unlink(IntIntLinkedEntry e) {
		IntIntLinkedEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (IntIntLinkedEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		IntIntLinkedEntry[] old = table;
		IntIntLinkedEntry[] tab = new IntIntLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (IntIntLinkedEntry e = old[i]; e != null;) {
				IntIntLinkedEntry next = e.hash_next;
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

	private static final int KEYS = 1;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements IntEnumer {
		private final int type;
		private IntIntLinkedEntry entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (IntIntLinkedMap.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private IntIntLinkedEntry next() {
			synchronized (IntIntLinkedMap.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				IntIntLinkedEntry e = entry;
				entry = e.link_next;
				return e;
			}
		}

		public int nextInt() {
			return next().key;
		}
	}

	private static class IntIntLinkedEntry {
		private final int key;
		private int value;
		private IntIntLinkedEntry hash_next;
		private IntIntLinkedEntry link_next, link_prev;

		private IntIntLinkedEntry(int key, int value, IntIntLinkedEntry next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}
	}
}
