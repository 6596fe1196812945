package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ShellPerf;

/**
 * Hands one line of the shell command's output to the ShellPerf plugin; true when a plugin took it
 * without failing.
 */
public class PluginShellPerf {
	static final PluginLoader.Slot<ShellPerf> slot = PluginLoader.slot(ShellPerf.class);

	public static boolean process(String line) {
		ShellPerf plugin = slot.plugin;
		if (plugin == null)
			return false;
		try {
			plugin.process(line);
			return true;
		} catch (Throwable t) {
			slot.error(t);
			return false;
		}
	}
}
