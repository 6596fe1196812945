package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Makes an outbound call out of a client method: startHttpc(class, method, desc, this, args) at
 * entry, endHttpc(stat, returnValue, null) on every return and endHttpc(stat, null, thrown) when
 * the method throws. The class passed is the identity class (the configured super or interface
 * when the method was matched through one), by which the trace helper picks its client.
 */
class HttpcExtMV extends AroundMV {

	private static final String TRACE_HTTPC = TraceHttpc.class.getName().replace('.', '/');

	private static final String START_METHOD = "startHttpc";
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";

	private static final String END_METHOD = "endHttpc";
	private static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";

	private String className;
	private String methodName;
	private int statIdx;

	public HttpcExtMV(int access, String desc, MethodVisitor mv, Type[] paramTypes, boolean isStatic,
			String className, String methodName, String methoddesc) {
		super(access, desc, mv);
		this.className = className;
		this.methodName = methodName;
	}

	/**
	 * startHttpc takes, in order: identity class, method name, descriptor, this or null, argument
	 * array.
	 */
	protected void onEnter() {
		AsmUtil.PUSH(mv, className);
		AsmUtil.PUSH(mv, methodName);
		// desc is the descriptor that was handed to AroundMV.
		AsmUtil.PUSH(mv, desc);
		AsmUtil.pushThis(mv, access);
		AsmUtil.pushArgArray(mv, access, desc);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, START_METHOD, START_SIGNATURE, false);
		// The stat returned by startHttpc is kept for both the return and the throw exits.
		statIdx = storeNewLocal("java/lang/Object");
	}

	protected void onReturn(int opcode) {
		// [value] -> [value, boxed copy] -> [value, stat, boxed copy, null]
		AsmUtil.dupBoxed(mv, returnType);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitInsn(SWAP);
		mv.visitInsn(ACONST_NULL);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, END_METHOD, END_SIGNATURE, false);
	}

	protected void onThrow() {
		// [thr] -> [thr, stat, null, thr]
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitInsn(SWAP);
		mv.visitInsn(ACONST_NULL);
		mv.visitInsn(SWAP);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_HTTPC, END_METHOD, END_SIGNATURE, false);
	}
}
