package valvadex.agent.asm;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * For a constructor: onInitEnd runs before each RETURN, when the object is fully built. A
 * constructor that hands over to another of its class (this(...)) is skipped, so an object is
 * seen once; objects of the class created inside a constructor (NEW ... <init>) are told apart by
 * counting the NEWs.
 */
abstract class InitEndMV extends MethodVisitor implements Opcodes {
	private final String className;
	private int news;
	private boolean delegates;

	protected InitEndMV(MethodVisitor mv, String className) {
		super(IASM.API, mv);
		this.className = className;
	}

	protected abstract void onInitEnd();

	@Override
	public void visitTypeInsn(int opcode, String type) {
		// Each NEW of this class opens a construction that a later <init> on the same class will
		// close.
		if (opcode == NEW && type.equals(className))
			news++;
		super.visitTypeInsn(opcode, type);
	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (opcode == INVOKESPECIAL && "<init>".equals(name) && owner.equals(className)) {
			// A matching <init> with no open NEW is this(...) on the object being built. For
			// example, new Foo() inside Foo(int): the NEW sets news to 1 and the <init> lowers it
			// back to 0.
			if (news > 0)
				news--;
			else
				delegates = true;
		}
		super.visitMethodInsn(opcode, owner, name, desc, itf);
	}

	@Override
	public void visitInsn(int opcode) {
		// A delegating constructor never reports; the constructor it hands over to reports
		// instead.
		if (opcode == RETURN && delegates == false)
			onInitEnd();
		super.visitInsn(opcode);
	}
}
