package valvadex.agent.asm.weaving;

import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.LinkedMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * A class read into a tree, either a weaving class of a package (parent set) or a target being
 * woven, with its methods indexed by name and descriptor and its fields by name.
 */
public class ClassNodeX extends ClassNode {
	/** The package of a weaving class; null for a target. */
	public WeavePackage parent;
	/** Weave only targets whose internal name starts with prefix (super and interface weaving). */
	public boolean hasPrefix;
	public String prefix;

	public LinkedMap<Method, MethodNodeWrap> methodMap = new LinkedMap<Method, MethodNodeWrap>();
	public StringKeyLinkedMap<FieldNode> fieldMap = new StringKeyLinkedMap<FieldNode>();

	public ClassNodeX() {
		// ClassNode() refuses subclasses; the api must be given.
		super(IASM.API);
	}

	/**
	 * Builds methodMap and fieldMap from methods and fields once the class has been read. Methods
	 * with JSR/RET subroutines (old class files) are inlined first, so that the woven class can be
	 * written with computed frames.
	 */
	public void buildNormal() {
		// Both maps are rebuilt from scratch, so calling this again re-indexes the current methods
		// and fields.
		methodMap = new LinkedMap<Method, MethodNodeWrap>();
		fieldMap = new StringKeyLinkedMap<FieldNode>();
		for (int i = 0; i < methods.size(); i++) {
			MethodNode m = methods.get(i);
			if (hasJSR(m)) {
				// The inlined method takes the same slot in methods, so MethodNodeWrap.index stays
				// its list position.
				m = WeaveMain.removeJSRInstructions(m);
				methods.set(i, m);
			}
			methodMap.put(new Method(m.name, m.desc), new MethodNodeWrap(i, m));
		}
		for (int i = 0; i < fields.size(); i++) {
			FieldNode f = fields.get(i);
			// Fields are keyed by name alone; the descriptor is not part of the key.
			fieldMap.put(f.name, f);
		}
	}

	private static boolean hasJSR(MethodNode m) {
		for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
			int op = insn.getOpcode();
			if (op == Opcodes.JSR || op == Opcodes.RET)
				return true;
		}
		return false;
	}
}
