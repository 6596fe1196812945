package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * java.lang.Thread can only be redefined under the agent, so the hook is put here into a Thread
 * subclass that declares start() and run() itself.
 */
public class ThreadStartASMTest {

	public static class Worker extends Thread {
		public volatile long txid = -1;

		public void start() {
			super.start();
		}

		public void run() {
			TraceContext ctx = TraceContextManager.getLocalContext();
			txid = ctx == null ? 0 : ctx.txid;
		}
	}

	@Test
	public void startedThreadRunsInTheStartersTransaction() throws Exception {
		Class<?> worker = Hooked.load(Worker.class, new ThreadStartASM(), "java/lang/Thread");

		TraceContext ctx = TxTrace.startTx("ThreadStartASMTest");
		try {
			Thread t = (Thread) worker.newInstance();
			t.start();
			t.join();
			assertEquals(ctx.txid, worker.getField("txid").get(t));
		} finally {
			TxTrace.endTx(ctx, null);
		}
		Thread t = (Thread) worker.newInstance();
		t.start();
		t.join();
		assertEquals("no transaction to carry", 0L, worker.getField("txid").get(t));
	}
}
