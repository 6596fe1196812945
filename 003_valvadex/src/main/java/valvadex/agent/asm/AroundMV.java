package valvadex.agent.asm;

import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Puts code around a method body: onEnter before the first instruction, onReturn before every
 * xRETURN (the value to return is on the stack), and onThrow in a handler for any Throwable that
 * covers the whole body and rethrows it. The handler is added last, so the method's own handlers
 * are searched first. Not for constructors: the body there starts before super() is called.
 */
abstract class AroundMV extends LocalVariablesSorter implements Opcodes {
	protected final int access;
	protected final String desc;
	protected final Type returnType;

	private Label start = new Label();
	private Label handler = new Label();

	protected AroundMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.access = access;
		this.desc = desc;
		this.returnType = Type.getReturnType(desc);
	}

	/** Runs first; it may keep values in locals from newLocal. */
	protected abstract void onEnter();

	/** Must leave the stack as it found it. */
	protected abstract void onReturn(int opcode);

	/** The Throwable is on the stack and must be left there. */
	protected abstract void onThrow();

	@Override
	public void visitCode() {
		super.visitCode();
		// onEnter's code is emitted before the start label, so a throw from it is not seen by
		// onThrow.
		onEnter();
		mv.visitLabel(start);
	}

	@Override
	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six contiguous return opcodes, void included.
		if (opcode >= IRETURN && opcode <= RETURN)
			onReturn(opcode);
		mv.visitInsn(opcode);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		// The end label follows the last body instruction, so the range covers the whole body and
		// the code added by onReturn.
		Label end = new Label();
		mv.visitLabel(end);
		mv.visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
		mv.visitLabel(handler);
		onThrow();
		mv.visitInsn(ATHROW);
		// The handler is emitted before super.visitMaxs, so the locals it uses are counted.
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * Stores the reference on top of the stack in a new local and returns its index.
	 */
	protected int storeNewLocal(String internalName) {
		// newLocal gives an index past the method's own locals, so stored values never overwrite
		// an argument.
		int idx = newLocal(Type.getObjectType(internalName));
		mv.visitVarInsn(ASTORE, idx);
		return idx;
	}
}
