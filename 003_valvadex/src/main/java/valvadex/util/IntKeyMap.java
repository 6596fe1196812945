/*
 * Maps int keys to values in a separately chained hash table that starts with 31 buckets and grows
 * to twice plus one when the entry count reaches the bucket count. put, remove and entries
 * synchronize on the map; size reads count without locking. entries copies the current chain
 * members into an array, so later puts and removes do not change what it yields, though the entry
 * objects are shared.
 */
package valvadex.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash map of int keys without order.
 */
public class IntKeyMap<V> {
	private IntKeyEntry<V>[] table = new IntKeyEntry[31];
	private int count;

	public synchronized V put(int key, V value) {
		int index = index(key);
		for (IntKeyEntry<V> e = table[index]; e != null; e = e.next) {
			if (e.key == key) {
				V old = e.value;
				e.value = value;
				return old;
			}
		}
		// The check runs before the new entry is counted, so the 32nd distinct key meets count 31
		// and grows the table to 63; index must be recomputed because the modulus changed.
		if (count >= table.length) {
			rehash();
			index = index(key);
		}
		table[index] = new IntKeyEntry<V>(key, value, table[index]);
		count++;
		return null;
	}

	public synchronized V remove(int key) {
		int index = index(key);
		for (IntKeyEntry<V> e = table[index], prev = null; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null)
					table[index] = e.next;
				else
					prev.next = e.next;
				count--;
				return e.value;
			}
		}
		return null;
	}

	public int size() {
		return count;
	}

	/**
	 * A snapshot of the entries.
	 */
	public synchronized Enumeration<IntKeyEntry<V>> entries() {
		// Sized from count, so count must equal the number of chained entries or the copy
		// overflows or leaves nulls.
		final IntKeyEntry<V>[] arr = new IntKeyEntry[count];
		int n = 0;
		for (int i = 0; i < table.length; i++) {
			for (IntKeyEntry<V> e = table[i]; e != null; e = e.next) {
				arr[n++] = e;
			}
		}
		return new Enumeration<IntKeyEntry<V>>() {
			int pos = 0;

			public boolean hasMoreElements() {
				return pos < arr.length;
			}

			public IntKeyEntry<V> nextElement() {
				if (pos >= arr.length)
					throw new NoSuchElementException("no more elements");
				return arr[pos++];
			}
		};
	}

	private int index(int key) {
		// Clearing the sign bit keeps negative keys in range: -1 becomes 2147483647, which is 1
		// modulo 31.
		return (key & Integer.MAX_VALUE) % table.length;
	}

	private void rehash() {
		IntKeyEntry<V>[] old = table;
		table = new IntKeyEntry[old.length * 2 + 1];
		for (int i = 0; i < old.length; i++) {
			for (IntKeyEntry<V> e = old[i]; e != null;) {
				IntKeyEntry<V> next = e.next;
				int index = index(e.key);
				e.next = table[index];
				table[index] = e;
				e = next;
			}
		}
	}

	public static class IntKeyEntry<V> {
		private final int key;
		private V value;
		private IntKeyEntry<V> next;

		private IntKeyEntry(int key, V value, IntKeyEntry<V> next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}

		public V getValue() {
			return value;
		}
	}
}
