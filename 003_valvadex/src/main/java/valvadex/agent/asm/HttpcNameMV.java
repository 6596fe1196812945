/*
 * Method visitor that brackets a method with calls into TraceHttpc. On entry it passes the class
 * name, the method name and one string argument to startName. Before each return of an object
 * value it passes that value to endName.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpcNameMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_HTTPC = TraceHttpc.class.getName().replace('.', '/');

	private static final String START_METHOD = "startName";
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V";

	private static final String END_METHOD = "endName";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;)V";

	private Type[] paramTypes;
	private Type returnType;
	private int strArgIdx;
	private String className;
	private String methodName;

	public HttpcNameMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic, String className,String methodName,String methoddesc) {
		super(IASM.API, access, desc, mv);
		this.paramTypes = paramTypes;
		// A negative index means no string argument was found, and visitCode then pushes null in
		// its place.
		this.strArgIdx = AsmUtil.getStringIdx(access, desc);
		this.returnType = Type.getReturnType(desc);
		this.className = className;
		this.methodName = methodName;
	}

	public void visitCode() {
		AsmUtil.PUSH(mv, className);
		AsmUtil.PUSH(mv, methodName);
		if (strArgIdx >= 0 )
			mv.visitVarInsn(ALOAD,strArgIdx);
		else
			AsmUtil.PUSHNULL(mv);
		mv.visitMethodInsn(INVOKESTATIC,TRACE_HTTPC, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}

	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers every return opcode, so each normal exit is handled; a
		// thrown exception is not.
		if (opcode >= IRETURN && opcode <= RETURN) {
			capReturn();
		}
		mv.visitInsn(opcode);
	}

	private void capReturn() {
		Type tp = this.returnType;
		// Void returns leave early; the primitive sorts below also return without emitting
		// anything.
		if (tp == null || tp.equals(Type.VOID_TYPE)) {
			return;
		}
		int newIdx = newLocal(tp);
		switch (tp.getSort()) {
		case Type.BOOLEAN:
		case Type.CHAR:
		case Type.BYTE:
		case Type.SHORT:
		case Type.INT:
		case Type.FLOAT:
		case Type.LONG:
		case Type.DOUBLE:
			return;
		case Type.OBJECT:
		default:
			// Storing the value and loading it twice leaves one copy for endName to consume and
			// one for the return opcode, so the stack after the call matches the original.
			mv.visitVarInsn(ASTORE, newIdx);
			mv.visitVarInsn(ALOAD,newIdx);
			mv.visitVarInsn(ALOAD, newIdx);
			mv.visitMethodInsn(INVOKESTATIC,TRACE_HTTPC, END_METHOD, END_SIGNATURE, false);
			return;
		}
	}

}
