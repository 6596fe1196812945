package valvadex.util;

import java.util.Comparator;

/**
 * A hash map of String to int that keeps insertion order (oldest first); with setMax it drops
 * the oldest entry to make room. A missing key reads as 0. The entries are kept in a LinkedMap.
 */
public class StringIntLinkedMap {
	private final LinkedMap<String, Integer> map = new LinkedMap<String, Integer>();

	/**
	 * Limits the size; 0 or less means no limit. A smaller limit takes effect on the next insert.
	 */
	public StringIntLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	public synchronized int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	/**
	 * Adds v to the value of key (a missing key counts as 0) and returns the sum.
	 */
	public synchronized int add(String key, int v) {
		// The get is reentered under the same lock, so concurrent adds to one key are not lost.
		// The int sum wraps on overflow.
		int sum = get(key) + v;
		map.put(key, sum);
		return sum;
	}

	/**
	 * Reorders the entries by the comparator.
	 */
	public synchronized void sort(final Comparator<StringIntLinkedEntry> c) {
		// Each comparison wraps both entries in fresh read-through views.
		map.sort(new Comparator<LinkedMap.LinkedEntry<String, Integer>>() {
			public int compare(LinkedMap.LinkedEntry<String, Integer> a, LinkedMap.LinkedEntry<String, Integer> b) {
				return c.compare(new StringIntLinkedEntry(a), new StringIntLinkedEntry(b));
			}
		});
	}

	/**
	 * The keys in the current order.
	 */
	public synchronized String[] keyArray() {
		return map.keyArray(new String[map.size()]);
	}

	/**
	 * An entry of the map, read through: its value is the one the map holds now.
	 */
	public static class StringIntLinkedEntry {
		private final LinkedMap.LinkedEntry<String, Integer> entry;

		/**
		 * Only sort makes these. The map's values come only from add, so getValue never unboxes
		 * null.
		 */
		private StringIntLinkedEntry(LinkedMap.LinkedEntry<String, Integer> entry) {
			this.entry = entry;
		}

		public String getKey() {
			return entry.getKey();
		}

		public int getValue() {
			return entry.getValue();
		}

		public String toString() {
			return entry.toString();
		}
	}
}
