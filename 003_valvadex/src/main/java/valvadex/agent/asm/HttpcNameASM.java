/*
 * Picks classes for HttpcNameCV from three configured sources tried in order: class patterns,
 * superclass names, then interface names. It hands the first matching HookingSet to the visitor.
 * Unlike HttpcASM it has no fixed entries, and it always passes the visited class name.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpcNameASM extends IASM implements Opcodes {

	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_httpc_name_patterns);
	private HashMap<String, HookingSet> supers = HookingSet.getHookingClassMethodSet(ConfHook.hook_httpc_name_supers);
	private HashMap<String, HookingSet> interfaces = HookingSet
			.getHookingClassMethodSet(ConfHook.hook_httpc_name_interfaces);

	public HttpcNameASM() {
	}

	public void reserved(ReservedSet classSet) {
		// The pattern list itself is reported; superclass and interface entries are not.
		classSet.addClass(target);

	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Shares hook_httpc_enabled with HttpcASM, so one flag turns off both.
		if (ConfHook.hook_httpc_enabled == false)
			return cv;

		HookingSet mset;
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new HttpcNameCV(cv, mset, className);
			}
		}
		mset = supers.get(classDesc.superName);
		if (mset != null) {
			return new HttpcNameCV(cv, mset, className);
		}
		if (interfaces.size() > 0 && classDesc.interfaces != null) {
			for (int i = 0; i < classDesc.interfaces.length; i++) {
				mset = interfaces.get(classDesc.interfaces[i]);
				if (mset != null) {
					return new HttpcNameCV(cv, mset, className);
				}
			}
		}

		return cv;
	}
}
