package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * With auto_active_stack_count on, ServiceTransaction overwrites active_stack_count from the
 * recent peak tps on every counter cycle; the configured value holds only until then.
 */
public class ConfActiveStack {

	/**
	 * With this left on, the configured active_stack_count is soon replaced.
	 */
	public static boolean auto_active_stack_count = true;
	public static int active_stack_count = 50;

	public static void apply(Configure conf) {
		auto_active_stack_count = conf.getBoolean("auto_active_stack_count", true);
		active_stack_count = conf.getInt("active_stack_count", 50);
	}
}
