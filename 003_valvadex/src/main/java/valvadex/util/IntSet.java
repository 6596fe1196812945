/*
 * Stores distinct ints in buckets that are plain int arrays, each with its fill level in sizes.
 * put grows the table to twice plus one once count reaches the bucket count, re-adding every
 * value. Buckets start at two slots and double when full.
 */
package valvadex.util;

import java.util.Arrays;

/**
 * A hash set of ints.
 */
public class IntSet {
	private int[][] buckets = new int[31][];
	private int[] sizes = new int[31];
	private int count;

	public synchronized void put(int v) {
		if (contains(v))
			return;
		// Grows before add, because add places the value by the current bucket count.
		if (count >= buckets.length) {
			rehash();
		}
		add(v);
		count++;
	}

	public synchronized boolean contains(int v) {
		int i = index(v, buckets.length);
		int[] b = buckets[i];
		for (int k = 0; k < sizes[i]; k++) {
			if (b[k] == v)
				return true;
		}
		return false;
	}

	public int size() {
		return count;
	}

	private static int index(int v, int len) {
		// Masking the sign bit maps -1 to 2147483647, which is 1 modulo 31.
		return (v & Integer.MAX_VALUE) % len;
	}

	private void add(int v) {
		int i = index(v, buckets.length);
		int[] b = buckets[i];
		if (b == null) {
			b = buckets[i] = new int[2];
		} else if (sizes[i] == b.length) {
			b = buckets[i] = Arrays.copyOf(b, b.length * 2);
		}
		b[sizes[i]++] = v;
	}

	private void rehash() {
		int[][] old = buckets;
		int[] oldSizes = sizes;
		buckets = new int[old.length * 2 + 1][];
		sizes = new int[buckets.length];
		for (int i = 0; i < old.length; i++) {
			for (int k = 0; k < oldSizes[i]; k++) {
				add(old[i][k]);
			}
		}
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < buckets.length; i++) {
			for (int k = 0; k < sizes[i]; k++) {
				sb.append(sb.length() > 1 ? ", " : "").append(buckets[i][k]);
			}
		}
		return sb.append(']').toString();
	}
}
