package valvadex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash map of long to long that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 * Enumerations go on working while entries are removed.
 */
public class LongLongLinkedMap {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private LongLongLinkedEntry[] table;
	private final LongLongLinkedEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public LongLongLinkedMap(int initCapacity, float loadFactor) {
		if (initCapacity < 0)
			throw new IllegalArgumentException("Capacity Error: " + initCapacity);
		if (loadFactor <= 0)
			throw new IllegalArgumentException("Load Factor Error: " + loadFactor);
		if (initCapacity == 0)
			initCapacity = 1;
		this.loadFactor = loadFactor;
		this.table = new LongLongLinkedEntry[initCapacity];
		this.header = new LongLongLinkedEntry(0, 0, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (initCapacity * loadFactor);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public LongLongLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public int size() {
		return count;
	}

	/**
	 * An existing key keeps its place; a new one goes last. Returns the old value.
	 */
	public synchronized long put(long key, long value) {
		LongLongLinkedEntry e = find(key);
		if (e != null) {
			long old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		return 0;
	}

	/**
	 * Puts the key at the newest end, moving it when present. Returns the old value.
	 */
	public synchronized long putLast(long key, long value) {
		LongLongLinkedEntry e = find(key);
		if (e != null) {
			// a new entry takes the place, so an enumeration standing on the old one goes on
			unlink(e);
		}
		insert(key, value);
		return e == null ? 0 : e.value;
	}

	public synchronized long remove(long key) {
		LongLongLinkedEntry e = find(key);
		if (e == null)
			return 0;
		unlink(e);
		return e.value;
	}

	private static int hash(long key) {
		return (int) (key ^ (key >>> 32)) & Integer.MAX_VALUE;
	}

	private LongLongLinkedEntry find(long key) {
		LongLongLinkedEntry[] tab = table;
		for (LongLongLinkedEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	private void insert(long key, long value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		LongLongLinkedEntry[] tab = table;
		int index = hash(key) % tab.length;
		LongLongLinkedEntry e = new LongLongLinkedEntry(key, value, tab[index]);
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
	private void unlink(LongLongLinkedEntry e) {
		LongLongLinkedEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (LongLongLinkedEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		LongLongLinkedEntry[] old = table;
		LongLongLinkedEntry[] tab = new LongLongLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (LongLongLinkedEntry e = old[i]; e != null;) {
				LongLongLinkedEntry next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public synchronized Enumeration<LongLongLinkedEntry> entries() {
		return new Enumer(ENTRIES);
	}

	private static final int ENTRIES = 1;

	/**
	 * Walks link_next from the oldest entry to the header, passing over removed entries.
	 */
	private class Enumer implements Enumeration<LongLongLinkedEntry> {
		private final int type;
		private LongLongLinkedEntry entry = header.link_next;

		Enumer(int type) {
			this.type = type;
		}

		private void skipRemoved() {
			while (entry != header && entry.link_prev == null) {
				entry = entry.link_next;
			}
		}

		public boolean hasMoreElements() {
			synchronized (LongLongLinkedMap.this) {
				skipRemoved();
				return entry != header;
			}
		}

		private LongLongLinkedEntry next() {
			synchronized (LongLongLinkedMap.this) {
				skipRemoved();
				if (entry == header)
					throw new NoSuchElementException("no more elements");
				LongLongLinkedEntry e = entry;
				entry = e.link_next;
				return e;
			}
		}

		public LongLongLinkedEntry nextElement() {
			return next();
		}
	}

	public static class LongLongLinkedEntry {
		private final long key;
		private long value;
		private LongLongLinkedEntry hash_next;
		private LongLongLinkedEntry link_next, link_prev;

		private LongLongLinkedEntry(long key, long value, LongLongLinkedEntry next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}

		public long getKey() {
			return key;
		}

		public long getValue() {
			return value;
		}

		public String toString() {
			return key + "=" + value;
		}
	}
}
