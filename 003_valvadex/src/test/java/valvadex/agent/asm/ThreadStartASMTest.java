/*
 * Checks that starting a thread hands the starter's transaction to the new thread, using Worker as
 * loaded through Hooked. Worker records the txid its run sees, runs an optional task, and then
 * waits on a latch so a test can keep it alive past a transaction's end. Both the latch and the
 * task are set by reflection on the loaded class.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;
import valvadex.v1.Branch;

/**
 * java.lang.Thread can only be redefined under the agent, so the hook is put here into a Thread
 * subclass that declares start() and run() itself.
 */
public class ThreadStartASMTest {

	public static class Worker extends Thread {
		/**
		 * Stays -1 until run stores the txid it saw, with 0 meaning no context.
		 */
		public volatile long txid = -1;
		/**
		 * A latch at zero, so run returns at once unless a test sets one at 1.
		 */
		public volatile CountDownLatch hold = new CountDownLatch(0);
		public volatile Runnable task;

		/**
		 * Declared only so the hook has a start method in this class to rewrite.
		 */
		public void start() {
			super.start();
		}

		public void run() {
			TraceContext ctx = TraceContextManager.getLocalContext();
			txid = ctx == null ? 0 : ctx.txid;
			if (task != null)
				task.run();
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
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
			// run saw the starter's txid, read through reflection because the loaded class differs
			// from Worker.
			assertEquals(ctx.txid, worker.getField("txid").get(t));
		} finally {
			TxTrace.endTx(ctx, null);
		}
		// Started after the transaction ended, the thread finds no context to carry, so txid is 0.
		Thread t = (Thread) worker.newInstance();
		t.start();
		t.join();
		assertEquals("no transaction to carry", 0L, worker.getField("txid").get(t));
	}

	@Test
	public void threadStartedFromAChildContextJoinsTheTransactionAfterThatChildEnded() throws Exception {
		Class<?> worker = Hooked.load(Worker.class, new ThreadStartASM(), "java/lang/Thread");
		final TraceContext ctx = TxTrace.startTx("ThreadStartASMTest");
		final Thread t = (Thread) worker.newInstance();
		CountDownLatch hold = new CountDownLatch(1);
		// Keeps the worker running after the stage has ended its child context.
		worker.getField("hold").set(t, hold);
		// a stage of the transaction on another thread starts the next stage and ends first
		Thread stage = new Thread() {
			public void run() {
				// t is started while the child context is open, and the child is ended right
				// after.
				TxTrace.startChild(ctx);
				t.start();
				TxTrace.endChild(ctx);
			}
		};
		stage.start();
		stage.join();
		hold.countDown();
		t.join();
		// Counted before endTx. Two SubTx-Trace method steps are expected in the parent's profile.
		int subTx = countSteps(ctx, "SubTx-Trace");
		TxTrace.endTx(ctx, null);
		assertEquals(2, subTx);
	}

	@Test
	public void wrappedTaskOnAStartedThreadThatOutlivesTheTransactionJoinsItWhenTheTaskEnds() throws Exception {
		Class<?> worker = Hooked.load(Worker.class, new ThreadStartASM(), "java/lang/Thread");
		TraceContext ctx = TxTrace.startTx("ThreadStartASMTest");
		// a pool thread started by the transaction runs its task and waits for more
		Thread t = (Thread) worker.newInstance();
		// hold keeps the thread waiting after its task; done tells the test the task has finished.
		CountDownLatch hold = new CountDownLatch(1);
		worker.getField("hold").set(t, hold);
		final CountDownLatch done = new CountDownLatch(1);
		// Wrapped while ctx is the current transaction on this thread.
		final Runnable task = Branch.run(new Runnable() {
			public void run() {
				TxMethod.method("task", null, 5);
			}
		});
		worker.getField("task").set(t, new Runnable() {
			public void run() {
				task.run();
				done.countDown();
			}
		});
		t.start();
		done.await();
		// Counted before endTx and before the worker is released. The thread outlives the
		// transaction, yet the task's step is already in the profile.
		int steps = countSteps(ctx, "task");
		TxTrace.endTx(ctx, null);
		hold.countDown();
		t.join();
		assertEquals(1, steps);
	}

	/**
	 * Counts method steps only, matched by the hash of the method name.
	 */
	private static int countSteps(TraceContext ctx, String method) {
		int n = 0;
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof MethodStepX && ((MethodStepX) s).hash == HashUtil.hash(method))
				n++;
		}
		return n;
	}
}
