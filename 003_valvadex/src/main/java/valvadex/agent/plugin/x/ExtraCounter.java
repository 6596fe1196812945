/*
 * Base for plugins that add extra counter values to the given WrCounterPack.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrCounterPack;

public abstract class ExtraCounter extends AbstractPlugin {
	public ExtraCounter() {
		super("ExtraCounter");
	}

	abstract public void process(WrCounterPack p);
}
