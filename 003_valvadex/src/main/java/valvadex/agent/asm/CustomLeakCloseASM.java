package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The closing side of CustomLeakOpenASM: each normal return of a method of
 * hook_custom_leak_close_patterns lowers the transaction's customLeak count.
 */
public class CustomLeakCloseASM extends HookingASM {
	public CustomLeakCloseASM() {
		super("leak-close", ConfHook.hook_custom_leak_close_patterns);
	}

	/**
	 * Each return of a selected method lowers the count by one, because delta is -1.
	 */
	protected MethodVisitor hook(MethodVisitor mv, int access, String className, String methodName, String desc) {
		return new CustomLeakOpenASM.LeakMV(mv, -1);
	}
}
