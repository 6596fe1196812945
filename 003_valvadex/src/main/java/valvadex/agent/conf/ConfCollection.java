package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Methods whose returned collections are registered with CollectionHolder, as
 * "pkg.Class.method" patterns separated by commas (the form HookingSet reads).
 */
public class ConfCollection {

	public static String hook_collection_patterns = "";

	public static void apply(Configure conf) {
		// An empty value yields no items in HookingSet, so no method is hooked.
		hook_collection_patterns = conf.getValue("hook_collection_patterns", "");
	}
}
