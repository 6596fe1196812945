package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A method step for each JSP page: _jspService of the classes Jasper generates, whose direct super
 * class is HttpJspBase. The pages are compiled while the server runs, so nothing is reserved.
 */
public class JspServletASM extends IASM implements Opcodes {
	private static final String JSP_BASE = "org/apache/jasper/runtime/HttpJspBase";

	public void reserved(ReservedSet classSet) {
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		// Only classes whose direct super class is HttpJspBase, compared as internal names. A page
		// extending another page class is not matched.
		if (ConfHook.hook_jsp_enabled == false || JSP_BASE.equals(classDesc.superName) == false)
			return cv;
		Logger.println("BCI", "jsp " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// An abstract _jspService has no code to wrap.
				if (mv == null || "_jspService".equals(name) == false || (access & ACC_ABSTRACT) != 0)
					return mv;
				return new MethodASM.MethodMV(access, desc, mv, AsmUtil.makeMethodFullName(className, name, desc));
			}
		};
	}
}
