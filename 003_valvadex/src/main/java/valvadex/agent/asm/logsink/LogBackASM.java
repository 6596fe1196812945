package valvadex.agent.asm.logsink;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.logsink.fw.LogTracer;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Logback: ch.qos.logback.classic.Logger.callAppenders(ILoggingEvent) is called once for each
 * event that passed the level check, on the logging thread, before the appenders; its entry hands
 * the event to LogTracer.logback, whose text is the event's "[LEVEL] message".
 */
public class LogBackASM extends IASM implements Opcodes {
	/** Cleared by WConf when a weaving package takes over logback. */
	public static boolean enabled = true;

	private static final String LOGGER = "ch/qos/logback/classic/Logger";
	private static final String METHOD = "callAppenders";
	private static final String DESC = "(Lch/qos/logback/classic/spi/ILoggingEvent;)V";
	private static final String LOG_TRACER = LogTracer.class.getName().replace('.', '/');

	private HashSet<String> target = new HashSet<String>();

	public LogBackASM() {
		target.add(LOGGER);
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// className is in internal form, with slashes.
		if (enabled == false || LOGGER.equals(className) == false)
			return cv;
		Logger.println("BCI", "logsink-logback " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				// The match needs both name and descriptor, so other callAppenders overloads stay
				// untouched.
				if (mv == null || METHOD.equals(name) == false || DESC.equals(desc) == false)
					return mv;
				return new MethodVisitor(API, mv) {
					public void visitCode() {
						super.visitCode();
						// Slot 1 is the ILoggingEvent argument; slot 0 is "this".
						mv.visitVarInsn(ALOAD, 1);
						// The event is passed as Object, so LogTracer's signature names no logback
						// type.
						mv.visitMethodInsn(INVOKESTATIC, LOG_TRACER, "logback", "(Ljava/lang/Object;)V", false);
					}
				};
			}
		};
	}
}
