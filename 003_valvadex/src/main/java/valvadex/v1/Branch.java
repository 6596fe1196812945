package valvadex.v1;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.trace.TxMethodCtx;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Wraps work handed to another thread so that it is traced as a branch of the transaction that
 * handed it over: its steps and counts join that transaction's profile. Without a transaction
 * on the calling thread the work is returned as it is.
 */
public class Branch {

	public static <T> Supplier<T> supply(final Supplier<T> f) {
		// Read when wrapping, so the wrapper must be made on the handing thread, not inside the
		// worker. A null f or no transaction gives f itself.
		final TraceContext pctx = TraceContextManager.getLocalContext();
		if (f == null || pctx == null) {
			return f;
		}
		return new Supplier<T>() {
			public T get() {
				// The scope starts on the thread that runs the work, when it runs.
				Scope s = new Scope(pctx);
				try {
					return f.get();
				} finally {
					// Ends in finally, so the branch is closed and the thread's binding restored
					// even when the work throws.
					s.end();
				}
			}
		};
	}

	public static Runnable run(final Runnable f) {
		final TraceContext pctx = TraceContextManager.getLocalContext();
		if (f == null || pctx == null) {
			return f;
		}
		return new Runnable() {
			public void run() {
				Scope s = new Scope(pctx);
				try {
					f.run();
				} finally {
					s.end();
				}
			}
		};
	}

	public static <T> Consumer<T> action(final Consumer<T> f) {
		final TraceContext pctx = TraceContextManager.getLocalContext();
		if (f == null || pctx == null) {
			return f;
		}
		return new Consumer<T>() {
			public void accept(T t) {
				Scope s = new Scope(pctx);
				try {
					f.accept(t);
				} finally {
					s.end();
				}
			}
		};
	}

	public static <T> Callable<T> call(final Callable<T> f) {
		final TraceContext pctx = TraceContextManager.getLocalContext();
		if (f == null || pctx == null) {
			return f;
		}
		return new Callable<T>() {
			public T call() throws Exception {
				Scope s = new Scope(pctx);
				try {
					return f.call();
				} finally {
					s.end();
				}
			}
		};
	}

	/**
	 * A future's work runs elsewhere; what a transaction sees of it is the wait in get(), which is
	 * recorded as a method step of the transaction of the thread that waits.
	 */
	public static <T> Future<T> future(final Future<T> f) {
		// No context is kept; whether one exists at wrap time decides only whether get is timed.
		if (f == null || TraceContextManager.getLocalContext() == null) {
			return f;
		}
		return new Future<T>() {
			public boolean cancel(boolean mayInterruptIfRunning) {
				return f.cancel(mayInterruptIfRunning);
			}

			public boolean isCancelled() {
				return f.isCancelled();
			}

			public boolean isDone() {
				return f.isDone();
			}

			public T get() throws InterruptedException, ExecutionException {
				TxMethodCtx m = TxMethod.start("Future.get()");
				Throwable thr = null;
				try {
					return f.get();
				} catch (Throwable t) {
					// Rethrown unchanged; the step still records the failure, including a timeout
					// or interrupt.
					thr = t;
					throw t;
				} finally {
					TxMethod.end(m, thr);
				}
			}

			public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				TxMethodCtx m = TxMethod.start("Future.get()");
				Throwable thr = null;
				try {
					return f.get(timeout, unit);
				} catch (Throwable t) {
					thr = t;
					throw t;
				} finally {
					TxMethod.end(m, thr);
				}
			}
		};
	}

	/**
	 * One run of wrapped work: a branch context on this thread while it runs, merged into the
	 * parent at the end, after which the thread's own context (if any) is bound again. Work run on
	 * the parent's own thread, or after the parent ended, is not traced; nor is a wrapper inside a
	 * wrapper, whose steps land in the outer one's context. On a thread that carries the
	 * transaction (started by it, a pool thread that may outlive it) the work runs in the thread's
	 * context, which joins the transaction when the work ends.
	 */
	private static class Scope {
		/**
		 * The context a wrapper run has bound on this thread, so a run nested in it can tell.
		 */
		private static final ThreadLocal<TraceContext> running = new ThreadLocal<TraceContext>();
		private final TraceContext pctx;
		private final TraceContext prev;
		private final TraceContext outer;
		private final TraceContext ctx;
		private final boolean carried;

		Scope(TraceContext pctx) {
			this.pctx = pctx;
			this.prev = TraceContextManager.getLocalContext();
			this.outer = running.get();
			// The same txid means this thread already works for the transaction, so no branch is
			// started.
			boolean inTx = prev != null && prev.txid == pctx.txid;
			// ctx is null when the parent has ended or the thread is already in it.
			this.ctx = TraceContext.isActivated(pctx) && inTx == false ? TxTrace.startBranch(pctx) : null;
			this.carried = inTx && prev != outer;
			// Set only when this run did something. A wrapper nested in it then finds prev equal
			// to this value and leaves the thread alone.
			if (ctx != null || carried)
				running.set(ctx != null ? ctx : prev);
		}

		void end() {
			// Nothing was set up, so nothing is undone.
			if (ctx == null && carried == false) {
				return;
			}
			// Restored before the calls below, so running is back to outer even if they throw.
			running.set(outer);
			if (carried) {
				// The thread's own context stays bound; here it joins the transaction.
				TxTrace.endChild(pctx);
				return;
			}
			// Merges the branch into the parent whether the work returned or threw.
			TxTrace.endBranch(pctx, ctx);
			// Rebinds what the thread had before the run, or clears the binding, so a pool thread
			// does not carry the branch into its next task.
			if (prev != null) {
				TraceContextManager.attach(prev);
			} else {
				TraceContextManager.detach();
			}
		}
	}
}
