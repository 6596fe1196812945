package valvadex.agent.asm.weaving;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.util.HookingSet;

/**
 * Hooks that weaving packages ask for, keyed by internal class name. Filled while the packages
 * load (WeavePackage.register), before the transformer is registered, and read by the hooks.
 */
public class WeavingHookSet {
	/** HTTP entry classes (@Weaving(http = true)); HttpServiceASM checks them first. */
	public static Map<String, HookingSet> http = new HashMap<String, HookingSet>();
}
