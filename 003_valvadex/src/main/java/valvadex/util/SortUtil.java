/*
 * Drains an Enumeration, Iterator or StringEnumer into a growable Names buffer, then sorts the
 * filled part in natural String order.
 */
package valvadex.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Collects the given names into an ascending array; size is the expected count.
 */
public class SortUtil {
	public static String[] sort_string(Enumeration<?> en, int size) {
		Names out = new Names(size);
		while (en.hasMoreElements()) {
			// String.valueOf turns each element, a null one included, into text before it is
			// stored.
			out.add(String.valueOf(en.nextElement()));
		}
		return out.sorted();
	}

	public static String[] sort_string(Iterator<String> it, int size) {
		Names out = new Names(size);
		while (it.hasNext()) {
			out.add(it.next());
		}
		return out.sorted();
	}

	public static String[] sort(StringEnumer en, int size) {
		Names out = new Names(size);
		while (en.hasMoreElements()) {
			out.add(en.nextString());
		}
		return out.sorted();
	}

	private static class Names {
		String[] arr;
		int count;

		Names(int size) {
			// A negative size hint is treated as 0.
			arr = new String[Math.max(size, 0)];
		}

		void add(String s) {
			if (count == arr.length) {
				// Doubling plus one lets an empty buffer grow: 0 gives 1, then 3, then 7.
				arr = Arrays.copyOf(arr, count * 2 + 1);
			}
			arr[count++] = s;
		}

		String[] sorted() {
			// A full buffer is sorted and returned as is; otherwise a trimmed copy is made, e.g. 3
			// names in a buffer of 7 give an array of 3.
			String[] out = count == arr.length ? arr : Arrays.copyOf(arr, count);
			Arrays.sort(out);
			return out;
		}
	}
}
