/*
 * Class visitor that wraps the matching methods of one class in HttpcExtMV, passing along the
 * identity class chosen by the caller rather than the visited class name.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class HttpcExtCV extends ClassVisitor implements Opcodes {

	public String className;

	private HookingSet mset;

	private String identityClass;

	public HttpcExtCV(ClassVisitor cv, HookingSet mset, String className,String identityClass) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
		this.identityClass = identityClass;
		Logger.println("BCI", "httpc " + className);
	}

	@Override
	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
			String[] exceptions) {
		// Delegating first keeps every method in the output; a null visitor means the method is
		// dropped downstream, so nothing is wrapped.
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		if (mv != null) {
			if (mset.isA(methodName, desc)) {
				// Methods rejected by isSpecial keep the plain visitor even when mset matches
				// them.
				if (AsmUtil.isSpecial(methodName))
					return mv;
				return new HttpcExtMV(access, desc, mv, Type.getArgumentTypes(desc), (access & Opcodes.ACC_STATIC) != 0,identityClass,methodName,desc);
			}
		}
		return mv;
	}
}
