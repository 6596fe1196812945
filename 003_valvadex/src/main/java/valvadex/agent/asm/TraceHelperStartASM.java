package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The entry of the methods of hook_trace_helper_start_patterns goes to the TraceHelperStart
 * plugins (see TraceHelperASM).
 */
public class TraceHelperStartASM extends HookingASM {
	public TraceHelperStartASM() {
		super("trace-helper", ConfHook.hook_trace_helper_start_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		// Only the entry call is made. Return instructions pass through without a
		// PluginTraceHelperEnd call.
		return new TraceHelperASM.TraceHelperMV(mv, access, className, methodName, desc, true, false);
	}
}
