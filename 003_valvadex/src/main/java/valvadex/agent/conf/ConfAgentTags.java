package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Agent tag options, read again on every apply.
 */
public class ConfAgentTags {

	// Asks the cloud metadata endpoint at boot, so it stays off unless set.
	public static boolean kic_enabled = false;

	public static void apply(Configure conf) {
		kic_enabled = conf.getBoolean("kic_enabled", false);
	}
}
