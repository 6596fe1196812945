/*
 * Covers the linked maps and sets one behaviour per test. The cases are eviction order at the size
 * limit, intern with a create hook that may refuse, enumeration while entries are removed or
 * moved, the value a missing key reads as, and sets and counter maps.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

/**
 * The bounded, insertion-ordered maps and sets the stat tables, caches and meters rest on.
 */
public class LinkedMapTest {

	/**
	 * Collects the keys in the map's enumeration order, so the list's text shows that order.
	 */
	private static List<Integer> keys(IntKeyLinkedMap<?> m) {
		List<Integer> out = new ArrayList<Integer>();
		for (IntEnumer en = m.keys(); en.hasMoreElements();) {
			out.add(en.nextInt());
		}
		return out;
	}

	@Test
	public void fullMapEvictsOldestPutKeepsPlacePutLastMoves() {
		IntKeyLinkedMap<String> m = new IntKeyLinkedMap<String>().setMax(3);
		m.put(1, "a");
		m.put(2, "b");
		m.put(3, "c");
		// put on an existing key replaces its value but keeps its place, so 1 stays first.
		m.put(1, "a2");
		assertEquals("[1, 2, 3]", keys(m).toString());
		// putLast moves key 2 to the end, giving 1, 3, 2.
		m.putLast(2, "b2");
		assertEquals("[1, 3, 2]", keys(m).toString());
		// The map is at its max of 3, so the oldest entry, 1, is dropped to make room for 4.
		m.put(4, "d");
		assertEquals("[3, 2, 4]", keys(m).toString());
		assertNull(m.get(1));
		assertEquals("b2", m.get(2));
		// removeFirst returns the value of the oldest entry left, key 3.
		assertEquals("c", m.removeFirst());
		// a lower limit applies on the next insert
		m.setMax(1);
		m.put(5, "e");
		assertEquals("[5]", keys(m).toString());
	}

	@Test
	public void internCreatesOnceAndInsertsNothingWhenCreateRefuses() {
		// intern calls create only for a key it does not hold; a null from create stores nothing,
		// and intern returns null.
		LongKeyLinkedMap<long[]> m = new LongKeyLinkedMap<long[]>(11, 1) {
			protected long[] create(long key) {
				return isFull() ? null : new long[] { key };
			}
		}.setMax(2);
		long[] a = m.intern(10);
		assertEquals(a, m.intern(10));
		m.intern(20);
		// With 10 and 20 held, the map is full at max 2, so create refuses 30 and the size stays
		// 2.
		assertNull(m.intern(30));
		assertEquals(2, m.size());
		assertEquals(10, m.values().nextElement()[0]);
	}

	@Test
	public void enumerationSurvivesRemovalAndMoves() {
		LongLongLinkedMap m = new LongLongLinkedMap(7, 1.0f).setMax(100);
		for (long k = 1; k <= 6; k++) {
			m.put(k, k * 10);
		}
		List<Long> seen = new ArrayList<Long>();
		Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = m.entries();
		while (en.hasMoreElements()) {
			LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
			seen.add(e.getKey());
			// The entry just returned is removed during the walk, and the enumeration must carry
			// on past it.
			if (e.getKey() % 2 == 0) {
				m.remove(e.getKey());
			}
			if (e.getKey() == 3) {
				m.remove(4);
				m.putLast(5, 55);
			}
		}
		// 4 was removed and 5 moved to the end before the walk got there
		assertEquals("[1, 2, 3, 6, 5]", seen.toString());
		// Keys 1, 3 and 5 remain: 2 and 6 were removed as even, and 4 was removed by hand.
		assertEquals(3, m.size());

		StringKeyLinkedMap<String> sm = new StringKeyLinkedMap<String>();
		sm.put("x", "1");
		sm.put("y", "2");
		StringEnumer se = sm.keys();
		// Removing the key just returned does not break the enumerator, which goes on to y.
		sm.remove(se.nextString());
		assertEquals("y", se.nextString());
	}

	@Test
	public void primitiveMapsReadMissingKeysAsNullValue() {
		assertEquals(0, new StringLongLinkedMap().setMax(10).get("none"));
		assertEquals(0, new LongIntLinkedMap().setMax(10).get(7L));
		// With setNullValue(-1), a missing key reads -1. add sums into the current value, 2 + 5 =
		// 7, and addIfExist on the absent key 4 adds nothing.
		IntIntMap m = new IntIntMap().setNullValue(-1);
		assertEquals(-1, m.get(3));
		m.add(3, 2);
		m.add(3, 5);
		m.addIfExist(4, 1);
		assertEquals(7, m.get(3));
		assertEquals(-1, m.get(4));
		IntIntLinkedMap lm = new IntIntLinkedMap().setMax(2);
		lm.add(1, 1);
		lm.add(2, 1);
		// At max 2, adding key 3 evicts key 1, which then reads 0.
		lm.add(3, 1);
		assertEquals(0, lm.get(1));
	}

	@Test
	public void setsKeepFirstPlaceAndReportKnownElements() {
		StringLinkedSet s = new StringLinkedSet().setMax(2);
		assertNull(s.put("a"));
		// put returns the element when it is already known and null when it is new.
		assertEquals("a", s.put("a"));
		s.put("b");
		s.put("c");
		assertArrayEquals(new String[] { "b", "c" }, s.getArray());

		StringIntLinkedMap counts = new StringIntLinkedMap().setMax(10);
		counts.add("x", 1);
		counts.add("y", 3);
		counts.add("x", 1);
		// A descending sort by value puts y (3) before x (1 + 1 = 2).
		counts.sort(new java.util.Comparator<StringIntLinkedMap.StringIntLinkedEntry>() {
			public int compare(StringIntLinkedMap.StringIntLinkedEntry a, StringIntLinkedMap.StringIntLinkedEntry b) {
				return CompareUtil.compareTo(b.getValue(), a.getValue());
			}
		});
		assertArrayEquals(new String[] { "y", "x" }, counts.keyArray());
	}
}
