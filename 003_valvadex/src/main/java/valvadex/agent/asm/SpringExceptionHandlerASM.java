/*
 * Only DispatcherServlet is targeted and reserved, and transform() changes it only while
 * hook_spring_exception_enabled is set. It adds an entry hook to each non-abstract
 * processHandlerException that has an Exception parameter. Because the hook runs before any of the
 * method's own code, the error is recorded whether or not a handler later resolves it.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * An exception that Spring MVC turns into an error page never reaches the servlet hook, so
 * DispatcherServlet.processHandlerException hands its Exception argument to TxTrace.error on entry.
 */
public class SpringExceptionHandlerASM extends IASM implements Opcodes {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');

	private HashSet<String> target = new HashSet<String>();

	public SpringExceptionHandlerASM() {
		target.add("org/springframework/web/servlet/DispatcherServlet");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_spring_exception_enabled == false || target.contains(className) == false)
			return cv;
		Logger.println("BCI", "spring-exception " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || "processHandlerException".equals(name) == false || (access & ACC_ABSTRACT) != 0)
					return mv;
				// getArgIdx gives the local slot of the java.lang.Exception parameter; a negative
				// result means there is none, and the method is left unchanged.
				final int exIdx = AsmUtil.getArgIdx(access, desc, "java.lang.Exception");
				if (exIdx < 0)
					return mv;
				return new MethodVisitor(API, mv) {
					public void visitCode() {
						super.visitCode();
						// The slot is read at entry, before the method body could store another
						// value in it.
						mv.visitVarInsn(ALOAD, exIdx);
						mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "error", "(Ljava/lang/Throwable;)V", false);
					}
				};
			}
		};
	}
}
