/*
 * Patches two log4j classes so their lines reach LogTracer.log4j. In PatternLayout it routes the
 * StringBuilder that toText is about to return through log4j and returns what log4j gives back. In
 * Category it builds "[LEVEL] message" at the entry of callAppenders and drops the result. Nothing
 * is patched while enabled is false.
 */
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
 * Log4j 2 and 1.x, both to LogTracer.log4j, which returns the StringBuilder it is given.
 * <ul>
 * <li>Log4j 2: the private PatternLayout.toText(Serializer2, LogEvent, StringBuilder) builds the
 * laid-out line that an appender writes (the direct-encoding path, on by default); the line it
 * returns passes through LogTracer.log4j. An event written by two appenders is seen twice.</li>
 * <li>Log4j 1.x: Category.callAppenders(LoggingEvent) runs once for each event that passed the level
 * check; its entry sends "[LEVEL] message".</li>
 * </ul>
 */
public class LogSinkLog4jASM extends IASM implements Opcodes {
	/** Cleared by WConf when a weaving package takes over log4j. */
	public static boolean enabled = true;

	private static final String LAYOUT2 = "org/apache/logging/log4j/core/layout/PatternLayout";
	private static final String TO_TEXT = "toText";
	/**
	 * Matched exactly, so a toText with any other signature is not hooked.
	 */
	private static final String TO_TEXT_DESC = "(Lorg/apache/logging/log4j/core/layout/AbstractStringLayout$Serializer2;Lorg/apache/logging/log4j/core/LogEvent;Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;";

	private static final String CATEGORY1 = "org/apache/log4j/Category";
	private static final String CALL_APPENDERS = "callAppenders";
	private static final String EVENT1 = "org/apache/log4j/spi/LoggingEvent";
	private static final String CALL_APPENDERS_DESC = "(L" + EVENT1 + ";)V";

	private static final String LOG_TRACER = LogTracer.class.getName().replace('.', '/');
	/**
	 * Takes and returns a StringBuilder, so it can sit just before ARETURN without changing the
	 * stack's shape.
	 */
	private static final String LOG4J_DESC = "(Ljava/lang/StringBuilder;)Ljava/lang/StringBuilder;";
	private static final String SB = "java/lang/StringBuilder";

	private HashSet<String> target = new HashSet<String>();

	public LogSinkLog4jASM() {
		target.add(LAYOUT2);
		target.add(CATEGORY1);
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Checked at each transform, so clearing the flag only affects classes transformed
		// afterwards.
		if (enabled == false)
			return cv;
		if (LAYOUT2.equals(className)) {
			Logger.println("BCI", "logsink-log4j2 " + className);
			return new ClassVisitor(API, cv) {
				public MethodVisitor visitMethod(int access, String name, String desc, String signature,
						String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
					if (mv == null || TO_TEXT.equals(name) == false || TO_TEXT_DESC.equals(desc) == false)
						return mv;
					return new MethodVisitor(API, mv) {
						public void visitInsn(int opcode) {
							// Every ARETURN is covered; the builder on top goes into log4j and its
							// return value is what the method returns.
							if (opcode == ARETURN)
								mv.visitMethodInsn(INVOKESTATIC, LOG_TRACER, "log4j", LOG4J_DESC, false);
							super.visitInsn(opcode);
						}
					};
				}
			};
		}
		if (CATEGORY1.equals(className)) {
			Logger.println("BCI", "logsink-log4j1 " + className);
			return new ClassVisitor(API, cv) {
				public MethodVisitor visitMethod(int access, String name, String desc, String signature,
						String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
					if (mv == null || CALL_APPENDERS.equals(name) == false || CALL_APPENDERS_DESC.equals(desc) == false)
						return mv;
					return new MethodVisitor(API, mv) {
						// LogTracer.log4j(new StringBuilder().append('[').append(event.getLevel())
						// .append("] ").append(event.getRenderedMessage()));
						public void visitCode() {
							super.visitCode();
							// Stack trace: NEW, DUP, "[" and init give [sb]; each append consumes
							// its argument and leaves [sb]; log4j leaves [sb]. For an INFO event
							// with message "hi" the text is "[INFO] hi".
							mv.visitTypeInsn(NEW, SB);
							mv.visitInsn(DUP);
							mv.visitLdcInsn("[");
							mv.visitMethodInsn(INVOKESPECIAL, SB, "<init>", "(Ljava/lang/String;)V", false);
							// Slot 1 holds the event, since callAppenders is an instance method
							// with "this" in slot 0.
							mv.visitVarInsn(ALOAD, 1);
							mv.visitMethodInsn(INVOKEVIRTUAL, EVENT1, "getLevel", "()Lorg/apache/log4j/Level;", false);
							// The Level is appended as an Object, which StringBuilder turns into
							// text through its toString.
							mv.visitMethodInsn(INVOKEVIRTUAL, SB, "append", "(Ljava/lang/Object;)L" + SB + ";", false);
							mv.visitLdcInsn("] ");
							mv.visitMethodInsn(INVOKEVIRTUAL, SB, "append", "(Ljava/lang/String;)L" + SB + ";", false);
							mv.visitVarInsn(ALOAD, 1);
							mv.visitMethodInsn(INVOKEVIRTUAL, EVENT1, "getRenderedMessage", "()Ljava/lang/String;", false);
							mv.visitMethodInsn(INVOKEVIRTUAL, SB, "append", "(Ljava/lang/String;)L" + SB + ";", false);
							mv.visitMethodInsn(INVOKESTATIC, LOG_TRACER, "log4j", LOG4J_DESC, false);
							// Drops the builder log4j returned so the original body starts with
							// the empty stack it expects.
							mv.visitInsn(POP);
						}
					};
				}
			};
		}
		// Any class other than these two passes through unchanged.
		return cv;
	}
}
