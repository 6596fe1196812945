package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The transformers that hook the methods a pattern setting names and, where they have them, those
 * its _supers and _interfaces settings name by direct super class or declared interface (see
 * HookingSet.find). hook() says what each selected method gets.
 */
abstract class HookingASM extends IASM implements Opcodes {
	private final String what;
	private final List<HookingSet> target;
	private final HashMap<String, HookingSet> supers;
	private final HashMap<String, HookingSet> interfaces;

	/**
	 * what names the transformer in the BCI log.
	 */
	HookingASM(String what, String patterns) {
		// Without super or interface settings, only the patterns themselves select classes.
		this(what, patterns, null, null);
	}

	HookingASM(String what, String patterns, String supers, String interfaces) {
		this.what = what;
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.supers = HookingSet.getHookingClassMethodSet(supers);
		this.interfaces = HookingSet.getHookingClassMethodSet(interfaces);
	}

	public void reserved(ReservedSet classSet) {
		// Only the pattern classes are reserved; classes found through supers or interfaces are
		// not added here.
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// null when the class matches no pattern and no configured super or interface.
		HookingSet mset = HookingSet.find(target, supers, interfaces, className, classDesc);
		if (mset == null)
			return cv;
		return new HookingCV(cv, mset, className, what) {
			protected MethodVisitor hook(MethodVisitor mv, int access, String methodName, String desc) {
				// Passes on className, which the hook of HookingCV does not receive.
				return HookingASM.this.hook(mv, access, className, methodName, desc);
			}
		};
	}

	/**
	 * The visitor for one selected method of className, or mv to leave it unchanged.
	 */
	protected abstract MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName,
			String desc);
}
