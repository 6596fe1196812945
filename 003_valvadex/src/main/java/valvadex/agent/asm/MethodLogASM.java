package valvadex.agent.asm;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * The light form of a method step, for hook_method_log_patterns: the start time is kept in a local
 * and one finished step (with the error, if thrown) is added when the method ends, so nothing is
 * pushed on the profile while it runs.
 */
public class MethodLogASM extends HookingASM {
	private static final String TX_METHOD = TxMethod.class.getName().replace('.', '/');

	public MethodLogASM() {
		super("method-log", ConfHook.hook_method_log_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		return new MethodLogMV(access, desc, mv, AsmUtil.makeMethodFullName(className, methodName, desc));
	}

	/**
	 * TxMethod.method(name, thrown, elapsed) at every exit.
	 */
	static class MethodLogMV extends AroundMV {
		private String name;
		private int timeIdx;

		MethodLogMV(int access, String desc, MethodVisitor mv, String name) {
			super(access, desc, mv);
			this.name = name;
		}

		protected void onEnter() {
			mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
			// A long takes two slots; newLocal reserves both, so the body's locals are not
			// overwritten.
			timeIdx = newLocal(Type.LONG_TYPE);
			mv.visitVarInsn(LSTORE, timeIdx);
		}

		protected void onReturn(int opcode) {
			AsmUtil.PUSH(mv, name);
			// [name, null]: a normal return passes no error.
			mv.visitInsn(ACONST_NULL);
			method();
		}

		protected void onThrow() {
			// [t] -> [t, name, t]: the original stays below and is rethrown.
			mv.visitInsn(DUP);
			AsmUtil.PUSH(mv, name);
			mv.visitInsn(SWAP);
			method();
		}

		/** [name, thrown] to TxMethod.method(name, thrown, elapsed) */
		private void method() {
			mv.visitMethodInsn(INVOKESTATIC, "java/lang/System", "currentTimeMillis", "()J", false);
			mv.visitVarInsn(LLOAD, timeIdx);
			mv.visitInsn(LSUB);
			// Elapsed milliseconds are narrowed to int, so a call longer than 2^31 ms (about 24.8
			// days) wraps around.
			mv.visitInsn(L2I);
			mv.visitMethodInsn(INVOKESTATIC, TX_METHOD, "method", "(Ljava/lang/String;Ljava/lang/Throwable;I)V", false);
		}
	}
}
