/*
 * Checks that toString32 and toLong32 round-trip longs, negatives and both extremes included, and
 * pins the base: 31 is written v, and 32 rolls over to 10.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Hexa32Test {

	@Test
	public void textGoesBackToTheSameLongIncludingNegatives() {
		long[] values = { 0, 1, 31, 32, -1, 1234567890123L, Long.MAX_VALUE, Long.MIN_VALUE };
		for (long v : values) {
			String s = Hexa32.toString32(v);
			assertEquals(s, v, Hexa32.toLong32(s));
		}
		assertEquals("v", Hexa32.toString32(31));
		assertEquals("10", Hexa32.toString32(32));
	}
}
