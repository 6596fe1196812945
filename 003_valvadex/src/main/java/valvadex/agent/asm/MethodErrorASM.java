package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * An exception leaving a method of hook_method_exception_patterns marks the transaction of the
 * thread as failed (TxTrace.error), even when a caller catches it later. Nothing is added on the
 * normal path.
 */
public class MethodErrorASM extends IASM implements Opcodes {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_method_exception_patterns);
	private HashMap<String, HookingSet> none = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.find(target, none, none, className, classDesc);
		if (mset == null)
			return cv;
		return new HookingCV(cv, mset, className, "method-error") {
			protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
				return new AroundMV(access, desc, mv) {
					protected void onEnter() {
					}

					protected void onReturn(int opcode) {
					}

					protected void onThrow() {
						mv.visitInsn(DUP);
						mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "error", "(Ljava/lang/Throwable;)V", false);
					}
				};
			}
		};
	}
}
