/*
 * Gives HttpcNameMV each method of one class that the hooking set matches by name and descriptor.
 * It hands the visitor the argument types, whether the method is static, and the class name,
 * method name and descriptor.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Gives the methods that the hooking set matches the naming calls of HttpcNameMV; every other
 * method, and constructors and static initializers, pass unchanged.
 */
class HttpcNameCV extends ClassVisitor implements Opcodes {

	public String className;

	private HookingSet mset;

	public HttpcNameCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
		// Logged once per class, when the class is transformed.
		Logger.println("BCI", "httpc name " + className);
	}

	@Override
	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// Only a null visitor, a set match and special names are checked here; the abstract,
		// native and bridge flags are not looked at.
		if (mv != null && mset.isA(methodName, desc) && AsmUtil.isSpecial(methodName) == false) {
			// Static is read from the ACC_STATIC bit of the method's access flags.
			return new HttpcNameMV(access, desc, mv, Type.getArgumentTypes(desc), (access & Opcodes.ACC_STATIC) != 0,
					className, methodName, desc);
		}
		return mv;
	}
}
