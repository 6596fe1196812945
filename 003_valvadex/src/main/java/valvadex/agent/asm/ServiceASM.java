package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Makes configured methods non-HTTP transactions (batch jobs, message listeners, RPC endpoints):
 * hook_service_patterns, then the direct super class (hook_service_supers) and the declared
 * interfaces (hook_service_interfaces), as HttpcASM selects. A call made while the thread already
 * runs a transaction is not a new one (TxTrace.startTx returns null).
 */
public class ServiceASM extends HookingASM {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = "valvadex/agent/trace/TraceContext";

	public ServiceASM() {
		super("service", ConfHook.hook_service_patterns, ConfHook.hook_service_supers,
				ConfHook.hook_service_interfaces);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		return new ServiceMV(access, className, methodName, desc, mv);
	}

	/**
	 * startTx(name, class, method, desc, this, args) at entry; endTx(ctx, returnValue, null) on
	 * return and endTx(ctx, null, thrown) on a throw.
	 */
	static class ServiceMV extends AroundMV {
		private String className;
		private String methodName;
		private int ctxIdx;

		ServiceMV(int access, String className, String methodName, String desc, MethodVisitor mv) {
			super(access, desc, mv);
			// The name is dotted for startTx and the transaction name. desc stays in internal
			// form.
			this.className = className.replace('/', '.');
			this.methodName = methodName;
		}

		protected void onEnter() {
			// Transaction name, e.g. "com.x.Job.run" for class com/x/Job and method run.
			AsmUtil.PUSH(mv, className + "." + methodName);
			AsmUtil.PUSH(mv, className);
			AsmUtil.PUSH(mv, methodName);
			AsmUtil.PUSH(mv, desc);
			AsmUtil.pushThis(mv, access);
			AsmUtil.pushArgArray(mv, access, desc);
			mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "startTx",
					"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)L"
							+ TRACE_CONTEXT + ";",
					false);
			// ctx is null when the thread already runs a transaction; endTx receives it unchanged
			// on every exit.
			ctxIdx = storeNewLocal(TRACE_CONTEXT);
		}

		protected void onReturn(int opcode) {
			// [ret, boxed] -> [ret, ctx, boxed, null]: endTx consumes three and leaves the value
			// to return.
			AsmUtil.dupBoxed(mv, returnType);
			mv.visitVarInsn(ALOAD, ctxIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			endTx();
		}

		protected void onThrow() {
			// [t] -> [t, ctx, null, t]: endTx takes the copy, and the original stays below for the
			// athrow.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, ctxIdx);
			mv.visitInsn(SWAP);
			mv.visitInsn(ACONST_NULL);
			mv.visitInsn(SWAP);
			endTx();
		}

		private void endTx() {
			mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "endTx",
					"(L" + TRACE_CONTEXT + ";Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
		}
	}
}
