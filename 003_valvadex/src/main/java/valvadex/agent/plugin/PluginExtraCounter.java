package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.lang.pack.CounterPack1;

/**
 * Hands each counter pack to the ExtraCounter plugin after the counter tasks filled it and before
 * it is sent.
 */
public class PluginExtraCounter {
	static final PluginLoader.Slot<ExtraCounter> slot = PluginLoader.slot(ExtraCounter.class);

	public static void process(CounterPack1 p) {
		ExtraCounter plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			// The plugin writes into p through the wrapper, so its values go out with this same
			// pack.
			plugin.process(new WrCounterPack(p));
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
