/*
 * Base for action plugins whose process receives a parameter and a selection string.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;

public abstract class ActionScript extends AbstractPlugin {
	
	public ActionScript() {
		super("ActionScript");
	}

	abstract public void process(String param, String selection);
};
