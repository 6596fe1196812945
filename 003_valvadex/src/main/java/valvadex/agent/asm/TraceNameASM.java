package valvadex.agent.asm;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Renames the running transaction from a method of hook_service_name_patterns: with the first
 * String argument when the method has one, otherwise with its String return value. It runs before
 * HttpServiceASM, so in a servlet the HTTP wrapper stays outermost.
 */
public class TraceNameASM extends HookingASM {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');

	public TraceNameASM() {
		super("service-name", ConfHook.hook_service_name_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		// Only the first String argument counts; any later String arguments are ignored.
		final int strIdx = AsmUtil.getStringIdx(access, desc);
		boolean strReturn = "java.lang.String".equals(Type.getReturnType(desc).getClassName());
		// A method with neither a String argument nor a String return is left as it is.
		if (strIdx < 0 && strReturn == false)
			return mv;
		return new MethodVisitor(API, mv) {
			public void visitCode() {
				super.visitCode();
				if (strIdx >= 0) {
					newTxTrace();
					mv.visitVarInsn(ALOAD, strIdx);
					service();
				}
			}

			public void visitInsn(int opcode) {
				// The return value is used only when there is no String argument, so a method with
				// both renames once, on entry. The stack goes [v], [v, v], [v, v, tx], [v, tx, v],
				// and service leaves [v] for ARETURN.
				if (opcode == ARETURN && strIdx < 0) {
					mv.visitInsn(DUP);
					newTxTrace();
					mv.visitInsn(SWAP);
					service();
				}
				super.visitInsn(opcode);
			}

			// TxTrace.service(String) is an instance method of the API class
			private void newTxTrace() {
				mv.visitTypeInsn(NEW, TX_TRACE);
				mv.visitInsn(DUP);
				mv.visitMethodInsn(INVOKESPECIAL, TX_TRACE, "<init>", "()V", false);
			}

			private void service() {
				mv.visitMethodInsn(INVOKEVIRTUAL, TX_TRACE, "service", "(Ljava/lang/String;)V", false);
			}
		};
	}
}
