/*
 * Sets the per-second trace sampling limit to 2 and checks that calls within one second are
 * admitted up to the limit and refused after it. It also checks that the refused calls are counted
 * once.
 */
package valvadex.agent.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.conf.ConfTrace;

public class TraceSamplingManagerTest {

	@Test
	public void admitsTheLimitPerSecondAndCountsTheRest() {
		// The static limit is saved and restored in finally so other tests keep the configured
		// value.
		int old = ConfTrace.trace_sampling_tps;
		ConfTrace.trace_sampling_tps = 2;
		try {
			TraceSamplingManager m = new TraceSamplingManager();
			assertTrue(m.admit(100));
			assertTrue(m.admit(100));
			assertFalse(m.admit(100));
			assertFalse(m.admit(100));
			// A new second value, 101, admits again even though second 100 was full.
			assertTrue(m.admit(101));
			// The two refusals in second 100 are reported once, and the next read returns 0.
			assertEquals(2, m.getCountAndReset());
			assertEquals(0, m.getCountAndReset());
		} finally {
			ConfTrace.trace_sampling_tps = old;
		}
	}
}
