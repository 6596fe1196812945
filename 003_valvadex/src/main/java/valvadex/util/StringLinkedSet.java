package valvadex.util;

import java.util.NoSuchElementException;

/**
 * A hash set that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * element to make room.
 * Enumerations go on working while elements are removed.
 */
public class StringLinkedSet {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private StringLinkedSetEntry[] table;
	private final StringLinkedSetEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public StringLinkedSet() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new StringLinkedSetEntry[DEFAULT_CAPACITY];
		this.header = new StringLinkedSetEntry(null, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	public int size() {
		return count;
	}

	/**
	 * Adds s when new (it goes last) and returns null; an element already there keeps its place
	 * and is returned.
	 */
	public synchronized String put(String s) {
		StringLinkedSetEntry e = find(s);
		if (e != null)
			return e.key;
		insert(s);
		return null;
	}

	public synchronized String remove(String s) {
		StringLinkedSetEntry e = find(s);
		if (e == null)
			return null;
		unlink(e);
		return e.key;
	}

	public synchronized boolean contains(String key) {
		return find(key) != null;
	}

	/**
	 * The elements in insertion order.
	 */
	public synchronized String[] getArray() {
		String[] out = new String[count];
		int i = 0;
		for (StringLinkedSetEntry e = header.link_next; e != header; e = e.link_next) {
			out[i++] = e.key;
		}
		return out;
	}

	private static int hash(String key) {
		return key.hashCode() & Integer.MAX_VALUE;
	}

	private StringLinkedSetEntry find(String key) {
		StringLinkedSetEntry[] tab = table;
		for (StringLinkedSetEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key.equals(key))
				return e;
		}
		return null;
	}

	private void insert(String key) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		StringLinkedSetEntry[] tab = table;
		int index = hash(key) % tab.length;
		StringLinkedSetEntry e = new StringLinkedSetEntry(key, tab[index]);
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
	private void unlink(StringLinkedSetEntry e) {
		StringLinkedSetEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (StringLinkedSetEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		StringLinkedSetEntry[] old = table;
		StringLinkedSetEntry[] tab = new StringLinkedSetEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (StringLinkedSetEntry e = old[i]; e != null;) {
				StringLinkedSetEntry next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public synchronized StringEnumer elements() {
		return new Enumer(KEYS);
	}

	private static final int KEYS = 1;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements StringEnumer {
		private final int type;
		private StringLinkedSetEntry entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (StringLinkedSet.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private StringLinkedSetEntry next() {
			synchronized (StringLinkedSet.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				StringLinkedSetEntry e = entry;
				entry = e.link_next;
				return e;
			}
		}

		public String nextString() {
			return next().key;
		}
	}

	private static class StringLinkedSetEntry {
		private final String key;
		private StringLinkedSetEntry hash_next;
		private StringLinkedSetEntry link_next, link_prev;

		private StringLinkedSetEntry(String key, StringLinkedSetEntry next) {
			this.key = key;
			this.hash_next = next;
		}
	}
}
