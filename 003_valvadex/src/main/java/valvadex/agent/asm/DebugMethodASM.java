/*
 * Puts a call at the start of each method selected by hook_debug_method_patterns that hands the
 * method's full name, with the current TraceContext, to ProfileUtil.debug. Outside a transaction
 * getTraceContext gives null, and the inserted code only drops that null.
 */
package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.ProfileUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A DEBUG message naming the method in the profile each time a method of
 * hook_debug_method_patterns is entered inside a transaction.
 */
public class DebugMethodASM extends HookingASM {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String PROFILE_UTIL = ProfileUtil.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = "valvadex/agent/trace/TraceContext";

	public DebugMethodASM() {
		super("debug-method", ConfHook.hook_debug_method_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		// Built once per hooked method while the class is transformed, then embedded as a string
		// constant, so no name is built at run time.
		final String name = AsmUtil.makeMethodFullName(className, methodName, desc);
		return new MethodVisitor(API, mv) {
			// ctx = TxTrace.getTraceContext(); if (ctx != null) ProfileUtil.debug(ctx, name);
			public void visitCode() {
				// super.visitCode runs first, so the inserted code comes before the method's first
				// original instruction.
				super.visitCode();
				Label none = new Label();
				Label done = new Label();
				mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "getTraceContext", "()L" + TRACE_CONTEXT + ";", false);
				// The DUP leaves two copies of the context: IFNULL uses one, and the other is
				// passed to debug or popped at none. Either way the stack is empty again when the
				// original body begins.
				mv.visitInsn(DUP);
				mv.visitJumpInsn(IFNULL, none);
				AsmUtil.PUSH(mv, name);
				mv.visitMethodInsn(INVOKESTATIC, PROFILE_UTIL, "debug", "(L" + TRACE_CONTEXT + ";Ljava/lang/String;)V",
						false);
				mv.visitJumpInsn(GOTO, done);
				mv.visitLabel(none);
				mv.visitInsn(POP);
				mv.visitLabel(done);
			}
		};
	}
}
