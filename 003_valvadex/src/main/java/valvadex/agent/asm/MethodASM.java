package valvadex.agent.asm;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.util.HashUtil;

/**
 * Method steps in the profile for hook_method_patterns (the key the control handler's "profile
 * this method" request adds to), hook_method_supers and hook_method_interfaces.
 */
public class MethodASM extends HookingASM {

	public MethodASM() {
		super("method", ConfHook.hook_method_patterns, ConfHook.hook_method_supers, ConfHook.hook_method_interfaces);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		return new MethodMV(access, desc, mv, AsmUtil.makeMethodFullName(className, methodName, desc));
	}

	/**
	 * TxMethod.start(hash, name) at entry, TxMethod.end(mctx, thrown) at every exit. The hash is
	 * computed here, once per method.
	 */
	static class MethodMV extends AroundMV {
		static final String TX_METHOD = TxMethod.class.getName().replace('.', '/');
		static final String TX_METHOD_CTX = "valvadex/agent/api/trace/TxMethodCtx";

		private String name;
		private int mctxIdx;

		MethodMV(int access, String desc, MethodVisitor mv, String name) {
			super(access, desc, mv);
			this.name = name;
		}

		protected void onEnter() {
			// The hash and the name are constants in the bytecode, so nothing is computed per
			// call.
			AsmUtil.PUSH(mv, HashUtil.hash(name));
			AsmUtil.PUSH(mv, name);
			mv.visitMethodInsn(INVOKESTATIC, TX_METHOD, "start", "(ILjava/lang/String;)L" + TX_METHOD_CTX + ";",
					false);
			// mctx is kept in a local so that every exit ends the same step.
			mctxIdx = storeNewLocal(TX_METHOD_CTX);
		}

		protected void onReturn(int opcode) {
			mv.visitVarInsn(ALOAD, mctxIdx);
			// [mctx, null]: a normal return passes no error, and the return value below is left
			// untouched.
			mv.visitInsn(ACONST_NULL);
			end();
		}

		protected void onThrow() {
			// [t] -> [t, mctx, t]: end takes the copy, and the original is rethrown.
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, mctxIdx);
			mv.visitInsn(SWAP);
			end();
		}

		private void end() {
			mv.visitMethodInsn(INVOKESTATIC, TX_METHOD, "end", "(L" + TX_METHOD_CTX + ";Ljava/lang/Throwable;)V", false);
		}
	}
}
