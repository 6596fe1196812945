/*
 * Base for plugins that read a named pool object and fill the given WrDBPoolResult with its
 * values.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrDBPoolResult;

public abstract class CustomPool extends AbstractPlugin {
	public CustomPool() {
		super("CustomPool");
	}

	abstract public void process(String name, Object pool, WrDBPoolResult ret);
}
