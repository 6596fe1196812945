package valvadex.agent.plugin;

import valvadex.agent.plugin.x.LogSink;
import valvadex.lang.pack.LogSinkPack;

/**
 * Hands each log sink pack to the LogSink plugin before it is sent; the plugin may change it or
 * drop it (p.dropped).
 */
public class PluginLogSink {
	static final PluginLoader.Slot<LogSink> slot = PluginLoader.slot(LogSink.class);

	public static void process(LogSinkPack p) {
		LogSink plugin = slot.plugin;
		if (plugin == null)
			return;
		try {
			plugin.process(new WrLogSinkPack(p));
		} catch (Throwable t) {
			slot.error(t);
		}
	}
}
