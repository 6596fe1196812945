package valvadex.util;

/**
 * A hash set that keeps insertion order (oldest first) and, with setMax, drops the oldest
 * element to make room.
 */
public class LongLinkedSet {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private LongLinkedSetEntry[] table;
	private final LongLinkedSetEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public LongLinkedSet() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new LongLinkedSetEntry[DEFAULT_CAPACITY];
		this.header = new LongLinkedSetEntry(0, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongLinkedSet setMax(int max) {
		this.max = max;
		return this;
	}

	/**
	 * Adds v when new (it goes last); an element already there keeps its place.
	 */
	public synchronized void put(long v) {
		if (find(v) == null) {
			insert(v);
		}
	}

	public synchronized boolean contains(long key) {
		return find(key) != null;
	}

	private static int hash(long key) {
		return (int) (key ^ (key >>> 32)) & Integer.MAX_VALUE;
	}

	private LongLinkedSetEntry find(long key) {
		LongLinkedSetEntry[] tab = table;
		for (LongLinkedSetEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	private void insert(long key) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		LongLinkedSetEntry[] tab = table;
		int index = hash(key) % tab.length;
		LongLinkedSetEntry e = new LongLinkedSetEntry(key, tab[index]);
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
	private void unlink(LongLinkedSetEntry e) {
		LongLinkedSetEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (LongLinkedSetEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		LongLinkedSetEntry[] old = table;
		LongLinkedSetEntry[] tab = new LongLinkedSetEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (LongLinkedSetEntry e = old[i]; e != null;) {
				LongLinkedSetEntry next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	private static class LongLinkedSetEntry {
		private final long key;
		private LongLinkedSetEntry hash_next;
		private LongLinkedSetEntry link_next, link_prev;

		private LongLinkedSetEntry(long key, LongLinkedSetEntry next) {
			this.key = key;
			this.hash_next = next;
		}
	}
}
