package valvadex.util;

/**
 * A hash map of long to int that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 */
public class LongIntLinkedMap {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private LongIntLinkedEntry[] table;
	private final LongIntLinkedEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public LongIntLinkedMap() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new LongIntLinkedEntry[DEFAULT_CAPACITY];
		this.header = new LongIntLinkedEntry(0, 0, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized int get(long key) {
		LongIntLinkedEntry e = find(key);
		return e == null ? 0 : e.value;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized int put(long key, int value) {
		LongIntLinkedEntry e = find(key);
		if (e != null) {
			int old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		return 0;
	}

	public synchronized void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		// marks every entry as removed for enumerations still under way
		for (LongIntLinkedEntry e = header.link_next; e != header; e = e.link_next) {
			e.link_prev = null;
		}
		header.link_next = header.link_prev = header;
		count = 0;
	}

	private static int hash(long key) {
		return (int) (key ^ (key >>> 32)) & Integer.MAX_VALUE;
	}

	private LongIntLinkedEntry find(long key) {
		LongIntLinkedEntry[] tab = table;
		for (LongIntLinkedEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	private void insert(long key, int value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		LongIntLinkedEntry[] tab = table;
		int index = hash(key) % tab.length;
		LongIntLinkedEntry e = new LongIntLinkedEntry(key, value, tab[index]);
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
	private void unlink(LongIntLinkedEntry e) {
		LongIntLinkedEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (LongIntLinkedEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		LongIntLinkedEntry[] old = table;
		LongIntLinkedEntry[] tab = new LongIntLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (LongIntLinkedEntry e = old[i]; e != null;) {
				LongIntLinkedEntry next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	private static class LongIntLinkedEntry {
		private final long key;
		private int value;
		private LongIntLinkedEntry hash_next;
		private LongIntLinkedEntry link_next, link_prev;

		private LongIntLinkedEntry(long key, int value, LongIntLinkedEntry next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}
	}
}
