package valvadex.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A hash map of String to int that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0.
 */
public class StringIntLinkedMap {
	private static final int DEFAULT_CAPACITY = 101;
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	private StringIntLinkedEntry[] table;
	private final StringIntLinkedEntry header;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int max;

	public StringIntLinkedMap() {
		this.loadFactor = DEFAULT_LOAD_FACTOR;
		this.table = new StringIntLinkedEntry[DEFAULT_CAPACITY];
		this.header = new StringIntLinkedEntry(null, 0, null);
		this.header.link_next = this.header.link_prev = this.header;
		this.threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
	}

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringIntLinkedMap setMax(int max) {
		this.max = max;
		return this;
	}

	public int size() {
		return count;
	}

	public synchronized int get(String key) {
		StringIntLinkedEntry e = find(key);
		return e == null ? 0 : e.value;
	}

	/**
	 * Adds v to the value of key (a missing key counts as 0) and returns the sum.
	 */
	public synchronized int add(String key, int v) {
		StringIntLinkedEntry e = find(key);
		if (e != null) {
			e.value += v;
			return e.value;
		}
		insert(key, v);
		return v;
	}

	/**
	 * Reorders the entries by the comparator.
	 */
	public synchronized void sort(Comparator<StringIntLinkedEntry> c) {
		StringIntLinkedEntry[] arr = new StringIntLinkedEntry[count];
		int i = 0;
		for (StringIntLinkedEntry e = header.link_next; e != header; e = e.link_next) {
			arr[i++] = e;
		}
		Arrays.sort(arr, c);
		StringIntLinkedEntry prev = header;
		for (i = 0; i < arr.length; i++) {
			prev.link_next = arr[i];
			arr[i].link_prev = prev;
			prev = arr[i];
		}
		prev.link_next = header;
		header.link_prev = prev;
	}

	/**
	 * The keys in the current order.
	 */
	public synchronized String[] keyArray() {
		String[] out = new String[count];
		int i = 0;
		for (StringIntLinkedEntry e = header.link_next; e != header; e = e.link_next) {
			out[i++] = e.key;
		}
		return out;
	}

	private static int hash(String key) {
		return key.hashCode() & Integer.MAX_VALUE;
	}

	private StringIntLinkedEntry find(String key) {
		StringIntLinkedEntry[] tab = table;
		for (StringIntLinkedEntry e = tab[hash(key) % tab.length]; e != null; e = e.hash_next) {
			if (e.key.equals(key))
				return e;
		}
		return null;
	}

	private void insert(String key, int value) {
		if (max > 0) {
			while (count >= max) {
				unlink(header.link_next);
			}
		}
		if (count >= threshold) {
			rehash();
		}
		StringIntLinkedEntry[] tab = table;
		int index = hash(key) % tab.length;
		StringIntLinkedEntry e = new StringIntLinkedEntry(key, value, tab[index]);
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
	private void unlink(StringIntLinkedEntry e) {
		StringIntLinkedEntry[] tab = table;
		int index = hash(e.key) % tab.length;
		for (StringIntLinkedEntry x = tab[index], prev = null; x != null; prev = x, x = x.hash_next) {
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
		StringIntLinkedEntry[] old = table;
		StringIntLinkedEntry[] tab = new StringIntLinkedEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (StringIntLinkedEntry e = old[i]; e != null;) {
				StringIntLinkedEntry next = e.hash_next;
				int index = hash(e.key) % tab.length;
				e.hash_next = tab[index];
				tab[index] = e;
				e = next;
			}
		}
		table = tab;
		threshold = (int) (tab.length * loadFactor);
	}

	public static class StringIntLinkedEntry {
		private final String key;
		private int value;
		private StringIntLinkedEntry hash_next;
		private StringIntLinkedEntry link_next, link_prev;

		private StringIntLinkedEntry(String key, int value, StringIntLinkedEntry next) {
			this.key = key;
			this.value = value;
			this.hash_next = next;
		}

		public String getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}

		public String toString() {
			return key + "=" + value;
		}
	}
}
