package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The return of the methods of hook_trace_helper_end_patterns goes to the TraceHelperEnd
 * plugins (see TraceHelperASM).
 */
public class TraceHelperEndASM extends IASM implements Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(ConfHook.hook_trace_helper_end_patterns);
	private HashMap<String, HookingSet> none = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		return TraceHelperASM.transform(cv, className, classDesc, target, none, false, true);
	}
}
