/*
 * For classes matched by a hook_logcustom_patterns entry, inserts at the start of each matching
 * method a call that passes the method's first String argument to LogTracer.logcustom.
 * Constructors, static initialisers, abstract and native methods, and methods without a String
 * parameter are left unchanged.
 */
package valvadex.agent.asm.logsink;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * A custom logger: the methods of hook_logcustom_patterns ("pkg.Class.method") hand their first
 * String argument, the line to log, to LogTracer.logcustom on entry. Methods without a String
 * argument are left alone.
 */
public class LogCustomASM extends IASM implements Opcodes {
	private static final String LOG_TRACER = LogTracer.class.getName().replace('.', '/');

	/**
	 * Read from the configuration once, when this object is made.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_logcustom_patterns);

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Returns on the first pattern whose class matches, so only that pattern's method filter
		// is applied to the class.
		for (int i = 0; i < target.size(); i++) {
			final HookingSet mset = target.get(i);
			if (mset.classMatch.include(className)) {
				Logger.println("BCI", "logsink-custom " + className);
				return new ClassVisitor(API, cv) {
					public MethodVisitor visitMethod(int access, String name, String desc, String signature,
							String[] exceptions) {
						MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
						// Slot counting includes "this" and the two slots of long and double: for
						// an instance method (long, String) the String is at slot 3.
						final int strIdx = AsmUtil.getStringIdx(access, desc);
						// Abstract and native methods have no body to insert into.
						if (mv == null || strIdx < 0 || AsmUtil.isSpecial(name) || AsmUtil.isAbstract(access)
								|| (access & ACC_NATIVE) != 0 || mset.isA(name, desc) == false)
							return mv;
						return new MethodVisitor(API, mv) {
							public void visitCode() {
								super.visitCode();
								mv.visitVarInsn(ALOAD, strIdx);
								// logcustom returns void, so nothing is left on the stack before
								// the original code runs.
								mv.visitMethodInsn(INVOKESTATIC, LOG_TRACER, "logcustom", "(Ljava/lang/String;)V", false);
							}
						};
					}
				};
			}
		}
		return cv;
	}
}
