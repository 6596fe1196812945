package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.MethodRemapper;
import valvadex.org.objectweb.asm.commons.SimpleRemapper;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

/**
 * Tree helpers of the weaving engine. Weaving classes are shared by every target they are woven
 * into, so whatever is taken from them into a target is a copy.
 */
public class WeaveUtil {

	/**
	 * A copy of the method in which every reference to fromCls (owners, descriptors, constants,
	 * handles) refers to toCls instead. The method is a weaving class's, shared by every weaving
	 * of its targets: a copy resets the labels of the instructions it reads, so copies of one
	 * method are made one at a time.
	 */
	public static MethodNode replace(MethodNode m, String fromCls, String toCls) {
		// The lock is per method node, so copies of different weaving methods can run in parallel.
		synchronized (m) {
			if (fromCls.equals(toCls))
				return copy(m);
			SimpleRemapper remapper = new SimpleRemapper(fromCls, toCls);
			String[] exceptions = m.exceptions == null ? null : m.exceptions.toArray(new String[m.exceptions.size()]);
			// The descriptor, signature and declared exceptions are remapped as well as the body.
			MethodNode result = new MethodNode(IASM.API, m.access, m.name, remapper.mapMethodDesc(m.desc),
					remapper.mapSignature(m.signature, false), exceptions == null ? null : remapper.mapTypes(exceptions));
			// The body is rewritten while it is visited into result; m itself is not changed.
			m.accept(new MethodRemapper(result, remapper));
			return result;
		}
	}

	/**
	 * True for the constructor javac writes when a class declares none: super() and return.
	 */
	public static boolean isEmptyConst(MethodNode m) {
		List<AbstractInsnNode> code = new ArrayList<AbstractInsnNode>();
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			// labels, line numbers and frames have no opcode
			if (insn.getOpcode() >= 0)
				code.add(insn);
		}
		// Exactly three instructions: ALOAD 0, INVOKESPECIAL <init>()V, RETURN. The owner of the
		// super call is not checked.
		if (code.size() != 3)
			return false;
		AbstractInsnNode load = code.get(0);
		AbstractInsnNode call = code.get(1);
		return load.getOpcode() == Opcodes.ALOAD && ((VarInsnNode) load).var == 0
				&& call.getOpcode() == Opcodes.INVOKESPECIAL && "<init>".equals(((MethodInsnNode) call).name)
				&& "()V".equals(((MethodInsnNode) call).desc) && code.get(2).getOpcode() == Opcodes.RETURN;
	}

	/**
	 * The annotations of org followed by those of dst whose type org lacks; null when both are.
	 */
	public static List<AnnotationNode> merge(List<AnnotationNode> org, List<AnnotationNode> dst) {
		if (org == null && dst == null)
			return null;
		List<AnnotationNode> result = new ArrayList<AnnotationNode>();
		if (org != null)
			result.addAll(org);
		if (dst != null) {
			for (AnnotationNode a : dst) {
				// A type already present wins, so an annotation from dst is dropped if org, or an
				// earlier dst entry, has the same type.
				if (!hasDesc(result, a.desc))
					result.add(a);
			}
		}
		return result;
	}

	private static boolean hasDesc(List<AnnotationNode> list, String desc) {
		for (AnnotationNode a : list) {
			if (a.desc.equals(desc))
				return true;
		}
		return false;
	}

	/**
	 * The field without the weaving class's annotations and attributes.
	 */
	public static FieldNode newFieldNode(FieldNode f) {
		// The constant value is kept; annotations and other attributes are left out.
		return new FieldNode(IASM.API, f.access, f.name, f.desc, f.signature, f.value);
	}

	/**
	 * Writes the class with maxs computed, and frames too for class files that carry them (frames
	 * were skipped when it was read).
	 */
	public static byte[] toBytes(ClassNodeX node) {
		ClassDesc desc = new ClassDesc();
		// Only the version is filled in, so the writer is chosen from the class file version
		// alone.
		desc.version = node.version;
		ClassWriter cw = AgentTransformer.getClassWriter(desc);
		node.accept(cw);
		return cw.toByteArray();
	}

	/**
	 * An empty method with the same header (access, name, descriptor, signature, exceptions).
	 */
	public static MethodNode newMethodNode(MethodNode m) {
		String[] exceptions = m.exceptions == null ? null : m.exceptions.toArray(new String[m.exceptions.size()]);
		return new MethodNode(IASM.API, m.access, m.name, m.desc, m.signature, exceptions);
	}

	/**
	 * The copy has its own instruction and label nodes, so it can be changed without touching m.
	 */
	public static MethodNode copy(MethodNode m) {
		MethodNode result = newMethodNode(m);
		m.accept(result);
		return result;
	}
}
