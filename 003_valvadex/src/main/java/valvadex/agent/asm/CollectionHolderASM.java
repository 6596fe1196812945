package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.counter.collection.CollectionHolder;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Registers with CollectionHolder the collections and maps that the methods of
 * hook_collection_patterns (ConfCollection) return, named after the method, so that their sizes
 * can be watched. Only methods returning an object are hooked; CollectionHolder keeps what is a
 * collection or a map.
 */
public class CollectionHolderASM extends HookingASM {
	private static final String HOLDER = CollectionHolder.class.getName().replace('.', '/');

	public CollectionHolderASM() {
		super("collection", ConfCollection.hook_collection_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		// Sort OBJECT excludes arrays and primitives; arrays have a sort of their own.
		if (Type.getReturnType(desc).getSort() != Type.OBJECT)
			return mv;
		final String name = AsmUtil.makeMethodFullName(className, methodName, desc);
		return new MethodVisitor(API, mv) {
			// CollectionHolder.add(returned, name)
			public void visitInsn(int opcode) {
				if (opcode == ARETURN) {
					// DUP keeps the returned reference for ARETURN while add takes the copy. The
					// stack is then ref, ref, name, which matches add(Object, String).
					mv.visitInsn(DUP);
					AsmUtil.PUSH(mv, name);
					mv.visitMethodInsn(INVOKESTATIC, HOLDER, "add", "(Ljava/lang/Object;Ljava/lang/String;)V", false);
				}
				super.visitInsn(opcode);
			}
		};
	}
}
