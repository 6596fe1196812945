package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Hands the methods that the hooking set matches to hook(); every other method, constructors and
 * static initializers, methods without code and compiler bridges pass unchanged.
 */
abstract class HookingCV extends ClassVisitor implements Opcodes {
	protected final String className;
	private final HookingSet mset;

	protected HookingCV(ClassVisitor cv, HookingSet mset, String className, String what) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
		Logger.println("BCI", what + " " + className);
	}

	protected abstract MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc);

	@Override
	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// isSpecial covers constructors and static initializers. Abstract and native methods have
		// no code to rewrite. A bridge calls the real method, so hooking both would fire twice per
		// call.
		if (mv == null || AsmUtil.isSpecial(methodName) || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0)
			return mv;
		// Both the name and the descriptor must match the set.
		if (mset.isA(methodName, desc) == false)
			return mv;
		return hook(mv, access, methodName, desc);
	}
}
