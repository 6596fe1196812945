package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Counts the application's own resources per transaction: each normal return of a method of
 * hook_custom_leak_open_patterns raises TraceContext.customLeak, each return of a method of
 * hook_custom_leak_close_patterns (CustomLeakCloseASM) lowers it, never below 0. A transaction
 * that ends with the count above 0 is reported with the custom leak error. Counted while
 * profile_custom_leak_enabled is on.
 */
public class CustomLeakOpenASM extends HookingASM {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String CONF_TRACE = ConfTrace.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = TraceContext.class.getName().replace('.', '/');

	public CustomLeakOpenASM() {
		super("leak-open", ConfHook.hook_custom_leak_open_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		return new LeakMV(mv, 1);
	}

	/**
	 * Before each xRETURN: if (profile_custom_leak_enabled) { ctx = TxTrace.getTraceContext(); if
	 * (ctx != null [&& ctx.customLeak > 0 when lowering]) ctx.customLeak += delta; }
	 */
	static class LeakMV extends MethodVisitor {
		private int delta;

		LeakMV(MethodVisitor mv, int delta) {
			super(API, mv);
			this.delta = delta;
		}

		public void visitInsn(int opcode) {
			// IRETURN through RETURN are the six return opcodes and ATHROW lies outside that
			// range, so a method that throws changes no count.
			if (opcode >= IRETURN && opcode <= RETURN) {
				Label pop = new Label();
				Label skip = new Label();
				mv.visitFieldInsn(GETSTATIC, CONF_TRACE, "trace_custom_leak_enabled", "Z");
				mv.visitJumpInsn(IFEQ, skip);
				mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "getTraceContext", "()L" + TRACE_CONTEXT + ";", false);
				// IFNULL consumes this copy; the original context is kept for the field update, or
				// popped at the pop label.
				mv.visitInsn(DUP);
				mv.visitJumpInsn(IFNULL, pop);
				if (delta < 0) {
					// When lowering, a count of 0 or less skips the update, so a close without a
					// matching open never makes the count negative.
					mv.visitInsn(DUP);
					mv.visitFieldInsn(GETFIELD, TRACE_CONTEXT, "customLeak", "I");
					mv.visitJumpInsn(IFLE, pop);
				}
				mv.visitInsn(DUP);
				mv.visitFieldInsn(GETFIELD, TRACE_CONTEXT, "customLeak", "I");
				// Only the sign of delta matters: any positive delta adds one, any other value
				// subtracts one.
				mv.visitInsn(delta > 0 ? ICONST_1 : ICONST_M1);
				mv.visitInsn(IADD);
				mv.visitFieldInsn(PUTFIELD, TRACE_CONTEXT, "customLeak", "I");
				mv.visitJumpInsn(GOTO, skip);
				// Both early exits arrive here with the context still on the stack. The update
				// path has used it up and jumps straight to skip.
				mv.visitLabel(pop);
				mv.visitInsn(POP);
				mv.visitLabel(skip);
			}
			super.visitInsn(opcode);
		}
	}
}
