package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Reports a file opened by FileInputStream(File) or FileOutputStream(File, boolean) once the
 * constructor has succeeded. The constructors taking a name delegate to these two, so each open is
 * reported once; streams built on a FileDescriptor are not reported.
 */
class FileOpenCV extends ClassVisitor implements Opcodes {
	private static final String TRACE_HTTPC = TraceHttpc.class.getName().replace('.', '/');

	private String traceMethod;
	private String initDesc;

	public FileOpenCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		// Every class other than FileInputStream is treated as FileOutputStream.
		if ("java/io/FileInputStream".equals(className)) {
			traceMethod = "openReadFile";
			initDesc = "(Ljava/io/File;)V";
		} else {
			traceMethod = "openWriteFile";
			initDesc = "(Ljava/io/File;Z)V";
		}
		Logger.println("BCI", "file " + className);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Only the one constructor whose descriptor equals initDesc is hooked in each class.
		if (mv == null || "<init>".equals(name) == false || initDesc.equals(desc) == false)
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			public void visitInsn(int opcode) {
				// Only a normal return reports, so a constructor that throws, for example when the
				// file cannot be opened, reports nothing.
				if (opcode == RETURN) {
					// Slot 1 holds the File argument.
					mv.visitVarInsn(ALOAD, 1);
					mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, traceMethod, "(Ljava/lang/Object;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
