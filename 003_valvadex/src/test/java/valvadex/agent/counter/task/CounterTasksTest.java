/*
 * Runs counter tasks over one CounterPack1 as a collection cycle does, each task's process writing
 * its measurements into the shared pack in array order. A first cycle in each test takes baselines
 * and drains the meters, so values are asserted on a later cycle. A test that registers a
 * transaction keeps it in ctx, and endTx removes it after the test so active counts do not carry
 * into other tests. The filled pack is also written and read back to check that its fields survive
 * serialization.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.step.SqlStepX;
import valvadex.util.KeyGen;

public class CounterTasksTest {
	/**
	 * JUnit makes a new instance per test, so ctx is null unless the running test set it.
	 */
	TraceContext ctx;

	@BeforeClass
	public static void loadDefaults() {
		// Loads the configuration defaults once before any task reads them.
		Configure.getInstance().reload();
	}

	@After
	public void endTx() {
		if (ctx != null)
			TraceContextManager.end(ctx.txid);
	}

	private static CounterPack1 cycle(ICounterTask[] tasks) {
		CounterPack1 p = new CounterPack1();
		// The pack is stamped once, before any task runs.
		p.time = System.currentTimeMillis();
		for (int i = 0; i < tasks.length; i++) {
			tasks[i].process(p);
		}
		return p;
	}

	@Test
	public void cycleFillsWhatEachTaskMeasuresAndThePackKeepsIt() throws Exception {
		ICounterTask[] tasks = { new ServiceActiveTransaction(), new RealtimeUser(), new ResProcGC(), new ResProcHeap(),
				new ServiceHttpCall(), new ResProcCPU(), new ResSysCPU(), new ServiceSql(), new ResThreadCount(),
				new ResProcFD() };
		// the first cycle takes the baselines (GC, CPU) and empties the meters
		cycle(tasks);

		// during the interval: one failed SQL and one HTTP call ended, a user came, and a
		// transaction has been running for 4 s, 3 s of them in a statement
		MeterSQL.getInstance().add(123, 40, true);
		MeterHTTPC.getInstance().add(456, 70, false);
		MeterUsers.add(77L);
		ctx = new TraceContext(0);
		ctx.txid = KeyGen.next();
		ctx.thread = Thread.currentThread();
		ctx.wclientId = 77L;
		ctx.startTime = System.currentTimeMillis() - 4000;
		ctx.sql = new SqlStepX();
		ctx.sql.dbc = 123;
		ctx.sql.start_time = 1000;
		TraceContextManager.start(ctx);
		System.gc();

		CounterPack1 p = cycle(tasks);

		assertEquals(1, p.active_tx_count);
		// The transaction running for 4 s falls in the middle one of the three elapsed-time slots.
		assertArrayEquals(new short[] { 0, 1, 0 }, p.active_tx_slice);
		assertEquals(1, p.sql_count);
		assertEquals(1, p.sql_error);
		assertEquals(40, p.sql_time);
		assertEquals(1, p.sql_dbc_meter.get(123).count);
		// actx counts the statement that is still running on connection 123, apart from the ended
		// one in count.
		assertEquals(1, p.sql_dbc_meter.get(123).actx);
		assertArrayEquals(new short[] { 0, 1, 0 }, p.sql_active_slice.get(123));
		assertEquals(1, p.httpc_count);
		assertEquals(70, p.httpc_time);
		assertEquals(1, p.httpc_host_meter.get(456).count);
		assertTrue(p.realtime_user >= 1);
		assertTrue(p.gc_count >= 1);
		// Heap figures must be ordered: used ≤ total ≤ max.
		assertTrue(p.heap_use > 0 && p.heap_tot >= p.heap_use && p.heap_max >= p.heap_tot);
		assertTrue(p.thread_count > 1);
		assertTrue(p.fd_count > 0);
		assertTrue(p.mem > 0 && p.mem <= 100);
		assertTrue(p.cpu_proc >= 0 && p.cpu >= 0);

		// the meters start anew
		assertEquals(0, cycle(tasks).sql_count);

		// The pack is written with DataOutputX and read back with DataInputX, and the fields
		// checked next must keep their values.
		CounterPack1 back = (CounterPack1) new DataInputX(DataOutputX.toBytes(p)).readPack();
		assertEquals(p.heap_use, back.heap_use);
		assertEquals(p.gc_count, back.gc_count);
		assertEquals(p.mem, back.mem, 0f);
		assertEquals(p.fd_count, back.fd_count);
		assertEquals(1, back.active_tx_count);
		assertEquals(40, back.sql_time);
		assertEquals(1, back.sql_dbc_meter.get(123).actx);
		assertArrayEquals(new short[] { 0, 1, 0 }, back.sql_active_slice.get(123));
		assertEquals(70, back.httpc_host_meter.get(456).time);
		assertEquals(p.realtime_user, back.realtime_user);
	}

	@Test
	public void activeTransactionsWithoutACallerAreCountedAnewEachCycle() {
		ICounterTask[] tasks = { new ServiceTransaction(), new ServiceActiveTransaction() };
		ctx = new TraceContext(0);
		ctx.txid = KeyGen.next();
		ctx.startTime = System.currentTimeMillis();
		TraceContextManager.start(ctx);
		// each pack carries what the previous cycle's active count metered
		cycle(tasks);
		cycle(tasks);
		// The transaction has no caller, so it is metered under txcaller_unknown, and the third
		// cycle still shows 1 active rather than a sum over cycles.
		assertEquals(1, cycle(tasks).txcaller_unknown.actx);
	}

	@Test
	public void endedTransactionsWithoutACallerAreMeteredInTheirInterval() {
		ICounterTask[] tasks = { new ServiceTransaction() };
		// This first cycle drains whatever earlier tests ended, so only the two transactions below
		// are metered.
		cycle(tasks);
		TraceContext plain = TxTrace.startTx("plain");
		// Moving the start times back by 300 ms and 200 ms makes the metered time at least 500 ms
		// in total.
		plain.startTime -= 300;
		TxTrace.endTx(plain, null);
		TraceContext failed = TxTrace.startTx("failed");
		failed.startTime -= 200;
		TxTrace.endTx(failed, new IllegalStateException("failed"));

		CounterPack1.TxMeter m = cycle(tasks).txcaller_unknown;
		assertEquals(2, m.count);
		assertEquals(1, m.error);
		assertTrue(m.time >= 500);
		// Once a cycle has taken the interval's transactions, the next cycle starts from zero.
		assertEquals(0, cycle(tasks).txcaller_unknown.count);
	}
}
