/*
 * Base for log sink plugins, given each log entry wrapped in a WrLogSinkPack.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrLogSinkPack;

public abstract class LogSink extends AbstractPlugin {
	public LogSink() {
		super("LogSink");
	}

	abstract public void process(WrLogSinkPack p);
}
