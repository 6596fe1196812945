package valvadex.agent.asm;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Puts the value returned by the methods of hook_return_patterns in the profile, as a message
 * step "[Return] pkg.Class.method(..)". Methods returning void are left alone.
 */
public class CapReturnASM extends HookingASM {
	private static final String THIS = CapReturnASM.class.getName().replace('.', '/');

	public CapReturnASM() {
		super("cap-return", ConfHook.hook_return_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		final Type returnType = Type.getReturnType(desc);
		if (returnType.getSort() == Type.VOID)
			return mv;
		final String name = AsmUtil.makeMethodFullName(className, methodName, desc);
		return new MethodVisitor(API, mv) {
			public void visitInsn(int opcode) {
				// RETURN is left out of the range; void methods are not hooked at all.
				if (opcode >= IRETURN && opcode <= ARETURN) {
					// The stack becomes value, boxed copy. Pushing the name and swapping gives
					// value, name, boxed copy, which is capReturn's argument order. The original
					// value is left for the return.
					AsmUtil.dupBoxed(mv, returnType);
					AsmUtil.PUSH(mv, name);
					mv.visitInsn(SWAP);
					mv.visitMethodInsn(INVOKESTATIC, THIS, "capReturn", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}

	/**
	 * Called by the hooked methods before they return.
	 */
	public static void capReturn(String method, Object value) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			TxMessage.trace(ctx, "[Return] " + method, CapArgsASM.toCapString(value));
	}
}
