package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The return of the methods of hook_trace_helper_end_patterns goes to the TraceHelperEnd
 * plugins (see TraceHelperASM).
 */
public class TraceHelperEndASM extends HookingASM {
	public TraceHelperEndASM() {
		super("trace-helper", ConfHook.hook_trace_helper_end_patterns);
	}

	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		// No entry call. Every xRETURN hands its value, or null for void, to PluginTraceHelperEnd.
		return new TraceHelperASM.TraceHelperMV(mv, access, className, methodName, desc, false, true);
	}
}
