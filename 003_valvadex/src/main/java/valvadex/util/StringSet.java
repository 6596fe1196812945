package valvadex.util;

import java.util.HashSet;

/**
 * A set of texts, e.g. of configured names.
 */
public class StringSet {
	private final HashSet<String> set = new HashSet<String>();

	public StringSet() {
	}

	/**
	 * The given texts as they are (a null array gives an empty set).
	 */
	public StringSet(String[] arr) {
		// Elements are added as they are, including null ones.
		if (arr != null) {
			for (String s : arr) {
				set.add(s);
			}
		}
	}

	public synchronized void put(String s) {
		set.add(s);
	}

	public synchronized boolean hasKey(String s) {
		return set.contains(s);
	}

	public synchronized int size() {
		return set.size();
	}

	/**
	 * A snapshot of the texts.
	 */
	public synchronized StringEnumer keys() {
		// Copied under the lock, so the enumerator needs no lock and ignores later puts. Order is
		// the HashSet's, not insertion order.
		final String[] keys = set.toArray(new String[set.size()]);
		return new StringEnumer() {
			int pos = 0;

			public boolean hasMoreElements() {
				return pos < keys.length;
			}

			public String nextString() {
				return keys[pos++];
			}
		};
	}

	public String toString() {
		return set.toString();
	}
}
