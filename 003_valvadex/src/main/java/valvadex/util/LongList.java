package valvadex.util;

import java.util.Arrays;

/**
 * A growable list of longs, one column of a stat pack.
 */
public class LongList {
	private long[] data;
	private int size;

	public LongList(int initialCapacity) {
		// A capacity of at least 1 lets the doubling in add grow the array even when 0 is asked
		// for.
		data = new long[Math.max(initialCapacity, 1)];
	}

	public void add(long v) {
		if (size == data.length) {
			data = Arrays.copyOf(data, size * 2);
		}
		data[size++] = v;
	}

	public long get(int i) {
		// Only the upper bound is checked here; a negative i is caught by the array's own bounds
		// check.
		if (i >= size)
			throw new ArrayIndexOutOfBoundsException(i);
		return data[i];
	}

	public int size() {
		return size;
	}
}
