package valvadex.agent.asm;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Carries the transaction into the threads it starts (trace_thread_start_enabled). java.lang.Thread
 * is redefined after it is loaded, so no field or method may be added to it: Thread.start() keeps
 * the starting thread's context in TxTrace.txTraceMap under the new Thread, and Thread.run() takes
 * it from there and runs as a child of that transaction (TxTrace.startChild/endChild). Threads
 * whose class overrides run() without calling super.run() are not followed.
 */
public class ThreadStartASM extends IASM implements Opcodes {
	/**
	 * Owner of the calls injected into Thread. Thread is a boot class, so this class must be
	 * reachable from the boot class loader for those calls to link, and threadStart and threadRun
	 * must stay public static.
	 */
	private static final String THIS = ThreadStartASM.class.getName().replace('.', '/');
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = TraceContext.class.getName().replace('.', '/');

	private HashSet<String> target = new HashSet<String>();

	public ThreadStartASM() {
		target.add("java/lang/Thread");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className) == false)
			return cv;
		Logger.println("BCI", "thread " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// start() and run() are both no-argument instance methods with a ()V descriptor.
				if (mv == null || "()V".equals(desc) == false || (access & (ACC_STATIC | ACC_ABSTRACT)) != 0)
					return mv;
				if ("start".equals(name))
					return new StartMV(mv);
				if ("run".equals(name))
					return new RunMV(access, desc, mv);
				return mv;
			}
		};
	}

	/** threadStart(this) at entry */
	static class StartMV extends MethodVisitor {
		StartMV(MethodVisitor mv) {
			super(API, mv);
		}

		public void visitCode() {
			super.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, THIS, "threadStart", "(Ljava/lang/Thread;)V", false);
		}
	}

	/** pctx = threadRun(this) at entry, TxTrace.endChild(pctx) at every exit */
	static class RunMV extends AroundMV {
		private int pctxIdx;

		RunMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv);
		}

		protected void onEnter() {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, THIS, "threadRun", "(Ljava/lang/Thread;)L" + TRACE_CONTEXT + ";", false);
			// pctx may be null; endChild is called with it on every exit regardless.
			pctxIdx = storeNewLocal(TRACE_CONTEXT);
		}

		protected void onReturn(int opcode) {
			endChild();
		}

		protected void onThrow() {
			// No DUP: endChild does not take the exception, so it is rethrown unchanged.
			endChild();
		}

		private void endChild() {
			mv.visitVarInsn(ALOAD, pctxIdx);
			mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "endChild", "(L" + TRACE_CONTEXT + ";)V", false);
		}
	}

	/**
	 * Until a context has been handed over, threads that run leave TxTrace alone, so that threads
	 * started while the agent boots never wait for its initialization.
	 */
	private static volatile boolean carried;

	/**
	 * Called by the hooked Thread.start() on the starting thread. Never throws: it runs inside
	 * every Thread.start(), including those made while the agent itself starts.
	 */
	public static void threadStart(Thread t) {
		try {
			// No context on the starting thread means there is nothing to hand over.
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null)
				return;
			// a thread that runs in a child context hands on the transaction itself
			TraceContext tx = TraceContextManager.getContext(ctx.txid);
			// The weak reference does not keep the context reachable if t never runs and its entry
			// stays in the map.
			TxTrace.txTraceMap.put(t, new WeakReference<TraceContext>(tx != null ? tx : ctx));
			// Set on the first hand-over and never reset.
			carried = true;
		} catch (Throwable e) {
		}
	}

	/**
	 * Called by the hooked Thread.run() on the new thread: the transaction that started it, with a
	 * child context now attached to this thread, or null when there is none or it has ended.
	 */
	public static TraceContext threadRun(Thread t) {
		// Until the first hand-over, every run() returns here without touching TxTrace.
		if (carried == false)
			return null;
		try {
			// remove rather than get: the hand-over is used once, and the map does not keep the
			// entry after the thread runs.
			WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(t);
			TraceContext pctx = ref == null ? null : ref.get();
			// A transaction that has already ended is not joined.
			if (TraceContext.isNullOrClosed(pctx))
				return null;
			// Attaches a child context to this thread; RunMV ends it with endChild(pctx).
			TxTrace.startChild(pctx);
			return pctx;
		} catch (Throwable e) {
			// Any failure leaves run() untraced, and endChild then gets null.
			return null;
		}
	}
}
