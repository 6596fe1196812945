package valvadex.agent.fastperf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.lang.pack.TagCountPack;

public class MxServiceTest {

	private static void arrive(int n) {
		for (int i = 0; i < n; i++) {
			TxTrace.endTx(TxTrace.startTx("MxServiceTest"), null);
		}
	}

	@Test
	public void arrivalRateCountsOnlyTheArrivalsAfterTheBaselineTick() throws Exception {
		// as after fast perf was turned off and on again: arrivals came while it was off
		MxService.clear();
		arrive(20);
		// The first call after clear only sets the baseline and reports nothing, so the 20 earlier
		// arrivals never count.
		assertFalse(MxService.throughput(new TagCountPack()));
		arrive(1);
		Thread.sleep(5);
		TagCountPack p = new TagCountPack();
		assertTrue(MxService.throughput(p));
		// one arrival in at least 5 ms
		long rate = p.data.getLong("arrival_rate");
		assertTrue("arrival_rate " + rate, rate <= 200);
	}
}
