package valvadex.agent.plugin;

import valvadex.agent.plugin.x.CustomPool;

/**
 * Hands a connection pool the agent has no reader for to the CustomPool plugin, which fills ret;
 * false when no plugin read it.
 */
public class PluginCustomPool {
	static final PluginLoader.Slot<CustomPool> slot = PluginLoader.slot(CustomPool.class);

	public static boolean process(String name, Object pool, WrDBPoolResult ret) {
		CustomPool plugin = slot.plugin;
		if (plugin == null)
			return false;
		// A failing plugin gives false, the same as when no plugin is loaded.
		try {
			plugin.process(name, pool, ret);
			// True once process returns, whether or not the plugin set any field of ret.
			return true;
		} catch (Throwable t) {
			slot.error(t);
			return false;
		}
	}
}
