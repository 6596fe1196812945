package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Records where exceptions are created, caught later or not: each constructor of the classes in
 * hook_exception_create_classes, and of their direct sub classes, adds the exception (with its
 * stack when trace_create_exception_stack) to the profile of the running transaction while
 * trace_create_exception_enabled is on.
 */
public class ExceptionCreateASM extends IASM implements Opcodes {
	private static final String TX_TRACE = TxTrace.class.getName().replace('.', '/');
	private static final String CONF_TRACE = ConfTrace.class.getName().replace('.', '/');
	private static final String TRACE_CONTEXT = TraceContext.class.getName().replace('.', '/');

	private HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_exception_create_classes);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		if (target.contains(className) == false && target.contains(classDesc.superName) == false)
			return cv;
		Logger.println("BCI", "exception-create " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || "<init>".equals(name) == false)
					return mv;
				return new InitEndMV(mv, className) {
					/*
					 * if (trace_create_exception_enabled && this instanceof Throwable) {
					 *   ctx = TxTrace.getTraceContext();
					 *   if (ctx != null) ctx.profile(this, stack ? depth : 0);
					 * }
					 */
					protected void onInitEnd() {
						Label skip = new Label();
						Label pop = new Label();
						Label depth = new Label();
						Label call = new Label();
						mv.visitFieldInsn(GETSTATIC, CONF_TRACE, "trace_create_exception_enabled", "Z");
						mv.visitJumpInsn(IFEQ, skip);
						mv.visitVarInsn(ALOAD, 0);
						mv.visitTypeInsn(INSTANCEOF, "java/lang/Throwable");
						mv.visitJumpInsn(IFEQ, skip);
						mv.visitMethodInsn(INVOKESTATIC, TX_TRACE, "getTraceContext", "()L" + TRACE_CONTEXT + ";", false);
						mv.visitInsn(DUP);
						mv.visitJumpInsn(IFNULL, pop);
						mv.visitVarInsn(ALOAD, 0);
						mv.visitTypeInsn(CHECKCAST, "java/lang/Throwable");
						mv.visitFieldInsn(GETSTATIC, CONF_TRACE, "trace_create_exception_stack", "Z");
						mv.visitJumpInsn(IFNE, depth);
						mv.visitInsn(ICONST_0);
						mv.visitJumpInsn(GOTO, call);
						mv.visitLabel(depth);
						mv.visitFieldInsn(GETSTATIC, CONF_TRACE, "trace_create_exception_depth", "I");
						mv.visitLabel(call);
						mv.visitMethodInsn(INVOKEVIRTUAL, TRACE_CONTEXT, "profile", "(Ljava/lang/Throwable;I)V", false);
						mv.visitJumpInsn(GOTO, skip);
						mv.visitLabel(pop);
						mv.visitInsn(POP);
						mv.visitLabel(skip);
					}
				};
			}
		};
	}
}
