package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Registers with CollectionHolder the collections and maps that the methods of
 * hook_collection_patterns (ConfCollection) return, named after the method, so that their sizes
 * can be watched. Only methods returning an object are hooked; CollectionHolder keeps what is a
 * collection or a map.
 */
public class CollectionHolderASM extends IASM implements Opcodes {
	private static final String HOLDER = CollectionHolder.class.getName().replace('.', '/');

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfCollection.hook_collection_patterns);
	private HashMap<String, HookingSet> none = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, final String className, ClassDesc classDesc) {
		HookingSet mset = HookingSet.find(target, none, none, className, classDesc);
		if (mset == null)
			return cv;
		return new HookingCV(cv, mset, className, "collection") {
			protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
				if (Type.getReturnType(desc).getSort() != Type.OBJECT)
					return mv;
				final String name = AsmUtil.makeMethodFullName(className, methodName, desc);
				return new MethodVisitor(API, mv) {
					// CollectionHolder.add(returned, name)
					public void visitInsn(int opcode) {
						if (opcode == ARETURN) {
							mv.visitInsn(DUP);
							AsmUtil.PUSH(mv, name);
							mv.visitMethodInsn(INVOKESTATIC, HOLDER, "add", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
						}
						super.visitInsn(opcode);
					}
				};
			}
		};
	}
}
