package valvadex.agent.asm.weaving;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

/**
 * Turns the OriginMethod.call() of a weaving method into a call to the original method, which the
 * weaving keeps in the target under the package's method prefix (send -> __valvadex_send).
 */
public class OriginMethodCall implements Opcodes {
	/**
	 * Only the static no-argument call() returning Object on OriginMethod is recognised.
	 */
	private static final String OWNER = Type.getInternalName(OriginMethod.class);
	private static final String NAME = "call";
	private static final String DESC = "()Ljava/lang/Object;";

	private final String originClass;
	private final MethodNode method;
	private boolean merged;

	/**
	 * @param originClass internal name of the target
	 * @param weaving     the weaving method, already renamed to the target; a copy is changed
	 */
	public OriginMethodCall(String originClass, MethodNode weaving) {
		this.originClass = originClass;
		// The copy is changed, so the weaving method stays unchanged for the other targets that
		// share it.
		this.method = WeaveUtil.copy(weaving);
	}

	/**
	 * The first OriginMethod.call() in the instructions (a MethodInsnNode), or null.
	 */
	public static Object findOriginMethodCall(InsnList insns) {
		for (AbstractInsnNode insn = insns.getFirst(); insn != null; insn = insn.getNext()) {
			if (isOriginCall(insn))
				return insn;
		}
		return null;
	}

	private static boolean isOriginCall(AbstractInsnNode insn) {
		if (insn.getOpcode() != INVOKESTATIC)
			return false;
		// An INVOKESTATIC opcode only occurs on a MethodInsnNode, so the cast holds.
		MethodInsnNode m = (MethodInsnNode) insn;
		return OWNER.equals(m.owner) && NAME.equals(m.name) && DESC.equals(m.desc);
	}

	/**
	 * Replaces every OriginMethod.call() with: this (unless static), the method's arguments from
	 * their slots, the call of methodPrefix + name with the same descriptor (INVOKESPECIAL, so that
	 * a subclass's own woven copy is not dispatched to), then the result as the Object the call
	 * site expects: primitives boxed, null for void. The code javac put after the call (CHECKCAST,
	 * unboxing or POP) then works on it unchanged.
	 */
	public OriginMethodCall replace(String methodPrefix) {
		boolean isStatic = AsmUtil.isStatic(method.access);
		Type[] args = Type.getArgumentTypes(method.desc);
		Type ret = Type.getReturnType(method.desc);

		AbstractInsnNode insn = method.instructions.getFirst();
		while (insn != null) {
			// The next node is taken first because remove below unlinks insn from the list.
			AbstractInsnNode next = insn.getNext();
			if (isOriginCall(insn)) {
				MethodNode call = new MethodNode(IASM.API);
				int slot = 0;
				if (!isStatic) {
					call.visitVarInsn(ALOAD, 0);
					// Slot 0 holds this, so the arguments start at slot 1.
					slot = 1;
				}
				for (int i = 0; i < args.length; i++) {
					call.visitVarInsn(AsmUtil.getLoadOpcode(args[i]), slot);
					// long and double take two slots, so an instance method (JI)V loads this from
					// 0, the long from 1 and the int from 3.
					slot += args[i].getSize();
				}
				call.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKESPECIAL, originClass, methodPrefix + method.name,
						method.desc, false);
				if (ret.getSort() == Type.VOID)
					AsmUtil.PUSHNULL(call);
				else
					AsmUtil.box(call, ret);
				// The replacement is inserted after the call and then the call is removed, so the
				// new code takes its place.
				method.instructions.insert(insn, call.instructions);
				method.instructions.remove(insn);
				merged = true;
			}
			insn = next;
		}
		return this;
	}

	public MethodNode getMethodNode() {
		return method;
	}

	/**
	 * True when at least one OriginMethod.call() was replaced.
	 */
	public boolean isMerged() {
		return merged;
	}
}
