/*
 * Checks TxTrace's transaction life cycle with the stub request and response. It covers a web
 * transaction's start and end, the fields and error it records, and the service meter. It also
 * covers blocking detection, throttle rejection, a branch run on another thread, and the splitting
 * of a large profile. tearDown restores the throttle and trace settings that tests change in
 * static fields, and detaches the thread's context.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.TRACE;
import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.BlockingDetect;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.counter.meter.TxBucket;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.HashUtil;
import valvadex.v1.Branch;

public class TxTraceTest {

	@BeforeClass
	public static void loadDefaults() {
		Configure.getInstance().reload();
	}

	@Before
	public void setUp() {
		// With the request log on (and no log output), the end path leaves the context unreset
		// for the assertions.
		ReqLogConf.reqlog_enabled = true;
		ReqLogConf.reqlog_file_enabled = false;
		ReqLogConf.reqlog_logsink_enabled = false;
		ReqLogConf._reqlog_has_httpreq = false;
		ConfTrace.trace_endtx_error_stack = true;
		// Reading and resetting drops counts from earlier tests, so the later asserts see only
		// this test's transactions.
		MeterService.getInstance().getAndResetBucket();
	}

	@After
	public void tearDown() {
		ReqLogConf.reqlog_enabled = false;
		ConfTrace.trace_endtx_error_stack = false;
		ConfThrottle.throttle_enabled = false;
		ConfThrottle.throttle_blocking_url = "";
		ConfThrottle.throttle_limit = 10000;
		ConfThrottle.throttle_passing_url_prefix = "";
		TraceContextManager.detach();
	}

	@Test
	public void webTransactionEndsInRecordAndProfileWithServiceStatusAndError() {
		HttpStub.Req req = new HttpStub.Req("/order/list");
		HttpStub.Res res = new HttpStub.Res(500);
		TraceContext ctx = TxTrace.startHttpTx(req, res);
		assertNotNull(ctx);
		assertSame(ctx, TraceContextManager.getLocalContext());
		// a forward of the same request is not a second transaction
		assertNull(TxTrace.startHttpTx(req, res));

		IllegalStateException boom = new IllegalStateException("boom");
		// The first end returns true and the second false; the meter below still expects exactly
		// one transaction.
		assertTrue(TxTrace.endHttpTx(ctx, boom));
		assertFalse(TxTrace.endHttpTx(ctx, boom));
		// After the end, the context is gone both from the thread and from the txid lookup.
		assertNull(TraceContextManager.getLocalContext());
		assertNull(TraceContextManager.getContext(ctx.txid));

		assertEquals("/order/list", ctx.service_name);
		assertEquals("GET", ctx.http_method);
		assertEquals("10.1.2.3", ctx.remoteAddr);
		assertEquals(500, ctx.status);
		assertSame(boom, ctx.error.exception);
		assertEquals(IllegalStateException.class.getName(), ctx.error.className);
		// With trace_endtx_error_stack on, the error is expected as exactly one step hashed from
		// the exception's class name.
		assertEquals(1, countSteps(ctx.profile.getSteps(), HashUtil.hash(IllegalStateException.class.getName())));

		TxBucket b = MeterService.getInstance().getAndResetBucket();
		// One transaction, and it counted as an error.
		assertEquals(1, b.count.get());
		assertEquals(1, b.error);
	}

	@Test
	public void slowWebTransactionIsListedByBlockingDetection() {
		ConfThrottle.blocking_detect_enabled = true;
		// A threshold of 0 makes every transaction slow enough to be listed.
		ConfThrottle.blocking_detect_time = 0;
		try {
			TxTrace.endHttpTx(TxTrace.startHttpTx(new HttpStub.Req("/slow/report"), new HttpStub.Res(200)), null);
			// The list for the /slow/ prefix is expected to hold just this one URL.
			assertEquals("[/slow/report]", BlockingDetect.getInstance().getList("/slow/").getList("url").toString());
		} finally {
			// Restored in finally because these are static settings shared by all tests.
			ConfThrottle.blocking_detect_enabled = false;
			ConfThrottle.blocking_detect_time = 10000;
		}
	}

	@Test
	public void errorStatusWithoutExceptionIsTheTransactionsError() {
		TraceContext ctx = TxTrace.startHttpTx(new HttpStub.Req("/pay"), new HttpStub.Res(503));
		TxTrace.endHttpTx(ctx, null);
		// No exception was passed, so the 503 status alone yields the status_error marker, the
		// text Status 503 and a nonzero code.
		assertSame(VALVADEX_ERROR.status_error, ctx.error.exception);
		assertEquals("Status 503", ctx.error.message);
		assertTrue(ctx.error.txErrorCode != 0);
	}

	@Test
	public void throttleRejectsBlockedUrlsAndRequestsOverTheLimit() {
		ConfThrottle.throttle_enabled = true;
		// An exact blocked URL. The request is rejected, the blocked message is written to the
		// response, and the context is closed.
		ConfThrottle.throttle_blocking_url = "/blocked";
		HttpStub.Res res = new HttpStub.Res(200);
		TraceContext ctx = TxTrace.startHttpTx(new HttpStub.Req("/blocked"), res);
		assertNotNull(TxTrace.reject(ctx));
		assertEquals(ConfThrottle.throttle_blocked_message, res.sent);
		assertTrue(ctx.closed);

		// Limit 0 rejects every request except URLs under the passing prefix: /health/db passes
		// and /order gets the rejected message.
		ConfThrottle.throttle_limit = 0;
		ConfThrottle.throttle_passing_url_prefix = "/health";
		TraceContext health = TxTrace.startHttpTx(new HttpStub.Req("/health/db"), new HttpStub.Res(200));
		// null means not rejected, so this transaction must still be ended.
		assertNull(TxTrace.reject(health));
		TxTrace.endHttpTx(health, null);

		res = new HttpStub.Res(200);
		ctx = TxTrace.startHttpTx(new HttpStub.Req("/order"), res);
		assertNotNull(TxTrace.reject(ctx));
		assertEquals(ConfThrottle.throttle_rejected_message, res.sent);
	}

	@Test
	public void branchOnAnotherThreadJoinsTheParentsProfile() throws Exception {
		TraceContext p = TxTrace.startTx("batch");
		// wrapped twice (by the user and by the async hook): one branch
		Thread t = new Thread(Branch.run(Branch.run(new Runnable() {
			public void run() {
				TxMethod.method("work", null, 5);
			}
		})));
		t.start();
		t.join();
		// The method ran on the other thread but counts in the parent: one method, one work step,
		// and one SubTx-Trace step despite the double wrap.
		assertEquals(1, p.method_count);
		assertEquals(1, countSteps(p.profile.getSteps(), HashUtil.hash("work")));
		assertEquals(1, countSteps(p.profile.getSteps(), HashUtil.hash("SubTx-Trace")));
		TxTrace.endTx(p, null);
		// After endTx, no context is left on this thread.
		assertNull(TraceContextManager.getLocalContext());
	}

	@Test
	public void largeProfileLengthCountsTheStepsOfSentChunksOnce() {
		// Mode 3 with at most 4 steps a chunk. Ten steps make 2 full chunks (8 steps) with 2 left
		// over, and length must still report 10.
		ConfTrace._trace_collecting_mode = 3;
		ConfTrace.trace_step_max_count = 4;
		try {
			TraceContext ctx = TxTrace.startTx("large");
			for (int i = 0; i < 10; i++) {
				TRACE.profile("step", "", 0, 0);
			}
			assertEquals(2, ctx.profile.getSplitCount());
			assertEquals(10, ctx.profile.length());
			TxTrace.endTx(ctx, null);
		} finally {
			// Put back to the values the other tests run with.
			ConfTrace._trace_collecting_mode = 1;
			ConfTrace.trace_step_max_count = 1024;
		}
	}

	/**
	 * && binds tighter than ||, so each step type is checked against the hash with its own field.
	 */
	private static int countSteps(Step[] steps, int hash) {
		int n = 0;
		for (Step s : steps) {
			if (s instanceof MessageStep && ((MessageStep) s).hash == hash
					|| s instanceof MethodStepX && ((MethodStepX) s).hash == hash) {
				n++;
			}
		}
		return n;
	}
}
