package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Records where exceptions are created, caught later or not: each constructor of the classes in
 * hook_exception_create_classes, and of their direct sub classes, hands the object to created(),
 * which adds the exception (with its stack when trace_create_exception_stack) to the profile of the
 * running transaction while trace_create_exception_enabled is on.
 */
public class ExceptionCreateASM extends IASM implements Opcodes {
	private static final String THIS = ExceptionCreateASM.class.getName().replace('.', '/');

	private HashSet<String> target = HookingSet.getHookingClassSet(ConfHook.hook_exception_create_classes);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		// Only listed classes and their direct sub classes are rewritten. An object of a deeper
		// sub class is still reported, when its parent's hooked constructor ends.
		if (target.contains(className) == false && target.contains(classDesc.superName) == false)
			return cv;
		Logger.println("BCI", "exception-create " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// Only constructors are hooked; InitEndMV calls created() after the body has run.
				if (mv == null || "<init>".equals(name) == false)
					return mv;
				return new InitEndMV(mv, className) {
					protected void onInitEnd() {
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKESTATIC, THIS, "created", "(Ljava/lang/Object;)V", false);
					}
				};
			}
		};
	}

	/**
	 * Called by the hooked constructors when they end. The constructor of a hooked sub class ends
	 * after the one of its hooked super class, so the second call for the same object is skipped.
	 */
	public static void created(Object o) {
		// This check keeps the casts below from failing when a listed class or a sub class is not
		// a Throwable.
		if (ConfTrace.trace_create_exception_enabled == false || o instanceof Throwable == false)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Only the last reported object is compared, by identity, which is enough to drop the
		// repeat from the hooked super constructor.
		if (ctx == null || ctx.lastCreatedException == o)
			return;
		ctx.lastCreatedException = (Throwable) o;
		// With stacks off the depth is 0.
		ctx.profile((Throwable) o, ConfTrace.trace_create_exception_stack ? ConfTrace.trace_create_exception_depth : 0);
	}
}
