package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Puts the objects built by the constructors of hook_constructor_patterns in the profile, as a
 * message step "[This] pkg.Class" made when the object is complete. The constructors are written
 * "pkg.Class.<init>", with a descriptor for one of them, or "pkg.Class.*".
 */
public class CapThisASM extends IASM implements Opcodes {
	private static final String THIS = CapThisASM.class.getName().replace('.', '/');

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_constructor_patterns);
	/**
	 * This map stays empty and is passed to find in place of both other maps.
	 */
	private HashMap<String, HookingSet> none = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		// Decided once per class: a class with no matching set is passed through untouched.
		final HookingSet mset = HookingSet.find(target, none, none, className, classDesc);
		if (mset == null)
			return cv;
		Logger.println("BCI", "cap-this " + className);
		final String name = className.replace('/', '.');
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
				// Only constructors whose name and descriptor the set matches are hooked.
				if (mv == null || "<init>".equals(methodName) == false || mset.isA(methodName, desc) == false)
					return mv;
				// Until super() has run, this is uninitialized and cannot be passed to a method,
				// so the capture waits for the constructor's end.
				return new InitEndMV(mv, className) {
					protected void onInitEnd() {
						AsmUtil.PUSH(mv, name);
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKESTATIC, THIS, "capThis", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
					}
				};
			}
		};
	}

	/**
	 * Called by the hooked constructors when they end.
	 */
	public static void capThis(String className, Object obj) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			TxMessage.trace(ctx, "[This] " + className, CapArgsASM.toCapString(obj));
	}
}
