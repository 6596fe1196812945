package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The closing side of CustomLeakOpenASM: each normal return of a method of
 * hook_custom_leak_close_patterns lowers the transaction's customLeak count.
 */
public class CustomLeakCloseASM extends IASM implements Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_custom_leak_close_patterns);
	private HashMap<String, HookingSet> none = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return CustomLeakOpenASM.transform(cv, className, classDesc, target, none, -1);
	}
}
