/*
 * Keeps int keys and values in a chained hash table; most methods synchronize on the map. Each key
 * goes to bucket (key & MAX_VALUE) % length, and insert grows the table to 2n+1 buckets once count
 * reaches threshold, relinking every entry. get, put and addIfExist fall back to nullValue when a
 * key is absent.
 */
package valvadex.util;

/**
 * A hash map of int to int without order. A missing key reads as the null value (0 unless set).
 */
public class IntIntMap {
	private Entry[] table;
	private int count;
	private int threshold;
	private final float loadFactor;
	private int nullValue = 0;

	public IntIntMap(int initCapacity, float loadFactor) {
		// A capacity of 0 or less becomes 1, so index never takes a remainder by zero.
		if (initCapacity <= 0)
			initCapacity = 1;
		this.loadFactor = loadFactor;
		this.table = new Entry[initCapacity];
		// E.g. 101 * 0.75 gives 75, so the 76th insert grows the table to 203 buckets.
		this.threshold = (int) (initCapacity * loadFactor);
	}

	public IntIntMap() {
		this(101, 0.75f);
	}

	public IntIntMap setNullValue(int v) {
		this.nullValue = v;
		return this;
	}

	private Entry find(int key) {
		for (Entry e = table[index(key)]; e != null; e = e.next) {
			if (e.key == key)
				return e;
		}
		return null;
	}

	public synchronized int get(int key) {
		Entry e = find(key);
		return e == null ? nullValue : e.value;
	}

	public synchronized int put(int key, int value) {
		Entry e = find(key);
		if (e != null) {
			int old = e.value;
			e.value = value;
			return old;
		}
		insert(key, value);
		// A new key returns nullValue as its old value, not the value just stored.
		return nullValue;
	}

	/**
	 * Adds v to the value of key (a missing key starts from 0) and returns the sum.
	 */
	public synchronized int add(int key, int v) {
		Entry e = find(key);
		if (e != null) {
			e.value += v;
			return e.value;
		}
		// The new entry holds v itself, ignoring nullValue: with nullValue 5, add(k, 3) stores 3.
		insert(key, v);
		return v;
	}

	/**
	 * Adds v only to a key that is already there; returns the sum, or the null value.
	 */
	public synchronized int addIfExist(int key, int v) {
		Entry e = find(key);
		if (e == null)
			return nullValue;
		e.value += v;
		return e.value;
	}

	public synchronized void putAll(IntIntMap other) {
		if (other == this)
			return;
		synchronized (other) {
			for (int i = 0; i < other.table.length; i++) {
				for (Entry e = other.table[i]; e != null; e = e.next) {
					put(e.key, e.value);
				}
			}
		}
	}

	/**
	 * A snapshot of the keys.
	 */
	public synchronized IntEnumer keys() {
		// The array is sized by count, which insert and clear keep equal to the number of chained
		// entries.
		final int[] keys = new int[count];
		int n = 0;
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next) {
				keys[n++] = e.key;
			}
		}
		return new IntEnumer() {
			int pos = 0;

			public boolean hasMoreElements() {
				return pos < keys.length;
			}

			public int nextInt() {
				return keys[pos++];
			}
		};
	}

	public int size() {
		return count;
	}

	public synchronized void clear() {
		for (int i = 0; i < table.length; i++) {
			table[i] = null;
		}
		count = 0;
	}

	private int index(int key) {
		// Masking the sign bit keeps the index non-negative, so key -1 is treated as MAX_VALUE.
		return (key & Integer.MAX_VALUE) % table.length;
	}

	private void insert(int key, int value) {
		if (count >= threshold) {
			Entry[] old = table;
			table = new Entry[old.length * 2 + 1];
			threshold = (int) (table.length * loadFactor);
			for (int i = 0; i < old.length; i++) {
				for (Entry e = old[i]; e != null;) {
					Entry next = e.next;
					int index = index(e.key);
					// Each entry is pushed onto the head of its new bucket, so chain order may
					// reverse.
					e.next = table[index];
					table[index] = e;
					e = next;
				}
			}
		}
		int index = index(key);
		table[index] = new Entry(key, value, table[index]);
		count++;
	}

	private static class Entry {
		final int key;
		int value;
		Entry next;

		Entry(int key, int value, Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}
}
