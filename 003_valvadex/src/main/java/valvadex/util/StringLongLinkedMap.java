package valvadex.util;

/**
 * A hash map of String to long that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 */
public class StringLongLinkedMap {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private StringLongLinkedEntry[] table;
	private final StringLongLinkedEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public StringLongLinkedMap() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new StringLongLinkedEntry[DEFAULT_CAPACITY];
		this.header = new StringLongLinkedEntry(null, 0, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringLongLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized long get(String key) {
		StringLongLinkedEntry e = find(key);
		return e == null ? 0 : e.value;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized long put(String key, long value) {
		StringLongLinkedEntry e = find(key);
		if (e != null) {
			long old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		return 0;
	}

	private static int hash(String key) {
		return key.hashCode() & Integer.MAX_VALUE;
	}

	private StringLongLinkedEntry find(String key) {
		StringLongLinkedEntry[] tab = table;
		for (StringLongLinkedEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key.equals(key))
				return e;
		}
		return null;
	}

	private void insert(String key, long value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		StringLongLinkedEntry[] tab = table;
		int index = hash(key) % tab.length;
		StringLongLinkedEntry e = new StringLongLinkedEntry(key, value, tab[index]);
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
	private void unlink(StringLongLinkedEntry e) {
		StringLongLinkedEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (StringLongLinkedEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		StringLongLinkedEntry[] old = table;
		StringLongLinkedEntry[] tab = new StringLongLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (StringLongLinkedEntry e = old[i]; e != null;) {
				StringLongLinkedEntry next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	private static class StringLongLinkedEntry {
		private final String key;
		private long value;
		private StringLongLinkedEntry hash_next;
		private StringLongLinkedEntry link_next, link_prev;

		private StringLongLinkedEntry(String key, long value, StringLongLinkedEntry next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}
	}
}
