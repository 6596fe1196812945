package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ActionScript;

/**
 * Hands an alert's configured action (heap, cpu or disk *_event_action) and the measured value to
 * the ActionScript plugin.
 */
public class PluginActionScript {
	static final PluginLoader.Slot<ActionScript> slot = PluginLoader.slot(ActionScript.class);

	public static void process(String action, String value) {
		// Read once into a local: a reload may replace or clear the volatile slot between the null
		// check and the call.
		ActionScript plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(action, value);
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
