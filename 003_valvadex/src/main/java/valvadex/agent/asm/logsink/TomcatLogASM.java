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
 * Tomcat's server log (JULI): org.apache.juli.FileHandler.publish(LogRecord) formats each record it
 * writes with its Formatter; the formatted line goes to LogTracer.tomcat with the record's level
 * name. AsyncFileHandler, the default handler, writes through FileHandler.publish on its own
 * thread. The JDK's own java.util.logging handlers are boot classes the agent does not hook.
 */
public class TomcatLogASM extends IASM implements Opcodes {
	private static final String HANDLER = "org/apache/juli/FileHandler";
	private static final String PUBLISH_DESC = "(Ljava/util/logging/LogRecord;)V";
	private static final String FORMAT_DESC = "(Ljava/util/logging/LogRecord;)Ljava/lang/String;";
	private static final String LOG_TRACER = LogTracer.class.getName().replace('.', '/');

	private HashSet<String> target = new HashSet<String>();

	public TomcatLogASM() {
		target.add(HANDLER);
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (HANDLER.equals(className) == false)
			return cv;
		Logger.println("BCI", "logsink-tomcat " + className);
		return new ClassVisitor(API, cv) {
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
					String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (mv == null || "publish".equals(name) == false || PUBLISH_DESC.equals(desc) == false)
					return mv;
				return new MethodVisitor(API, mv) {
					// after String s = formatter.format(record): LogTracer.tomcat(record.getLevel().getName(), s)
					public void visitMethodInsn(int opcode, String owner, String mname, String mdesc, boolean itf) {
						// The original call is emitted first, so the formatted String is on top
						// when the added code runs.
						super.visitMethodInsn(opcode, owner, mname, mdesc, itf);
						// Any INVOKEVIRTUAL format with this descriptor matches, whatever its
						// owner, and each such call inside publish is reported.
						if (opcode == INVOKEVIRTUAL && "format".equals(mname) && FORMAT_DESC.equals(mdesc)) {
							// The stack goes [s], [s, s], [s, s, record], then [s, s, name] after
							// getLevel and getName. SWAP gives [s, name, s], and tomcat leaves [s]
							// for the original code.
							mv.visitInsn(DUP);
							mv.visitVarInsn(ALOAD, 1);
							mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/logging/LogRecord", "getLevel",
									"()Ljava/util/logging/Level;", false);
							mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/logging/Level", "getName", "()Ljava/lang/String;",
									false);
							mv.visitInsn(SWAP);
							mv.visitMethodInsn(INVOKESTATIC, LOG_TRACER, "tomcat", "(Ljava/lang/String;Ljava/lang/Object;)V",
									false);
						}
					}
				};
			}
		};
	}
}
