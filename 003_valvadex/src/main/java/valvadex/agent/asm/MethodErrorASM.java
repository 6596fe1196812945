package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * An exception leaving a method of hook_method_exception_patterns marks the transaction of the
 * thread as failed (TxTrace.error), even when a caller catches it later. Nothing is added on the
 * normal path.
 */
public class MethodErrorASM extends HookingASM {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');

	public MethodErrorASM() {
		super("method-error", ConfHook.hook_method_exception_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		return new AroundMV(access, desc, mv) {
			// Empty: nothing is added on entry or on a normal return.
			protected void onEnter() {
			}

			protected void onReturn(int opcode) {
			}

			protected void onThrow() {
				// [t] -> [t, t]: error consumes the copy, and the exception leaves the method
				// unchanged.
				mv.visitInsn(DUP);
				mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "error", "(Ljava/lang/Throwable;)V", false);
			}
		};
	}
}
