/*
 * Feeds each value twice to a HyperLogLog and compares the estimate with the distinct count. An
 * empty sketch gives exactly 0, 100 values must land within 2, and larger sets within 4%,
 * including negative values from step -3.
 */
package valvadex.util.cardinality;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HyperLogLogTest {

	private static long count(long n, long step) {
		HyperLogLog h = new HyperLogLog();
		for (long i = 1; i <= n; i++) {
			h.offer(i * step);
			// repeats do not count
			h.offer(i * step);
		}
		return h.cardinality();
	}

	@Test
	public void estimateStaysWithinAFewPercent() {
		assertEquals(0, new HyperLogLog().cardinality());
		assertEquals(100, count(100, 1), 2);
		assertEquals(70000, count(70000, 7919), 70000 * 0.04);
		assertEquals(1000000, count(1000000, -3), 1000000 * 0.04);
	}
}
