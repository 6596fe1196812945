package valvadex.agent.logo;

import valvadex.Version;
import valvadex.agent.Logger;

/**
 * Startup banners: the full one for the agent, a single line for the setup tools.
 */
public class Logo {

	private static final String[] BANNER = {
		" __   __    _            ___          ",
		" \\ \\ / /_ _| |_ ____ _  |   \\ _____ __",
		"  \\ V / _` | \\ V / _` | | |) / -_) \\ /",
		"   \\_/\\__,_|_|\\_/\\__,_| |___/\\___/_\\_\\",
	};

	/**
	 * The agent's banner, on standard output and in the agent log.
	 */
	public static void print() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < BANNER.length; i++) {
			sb.append(BANNER[i]).append('\n');
		}
		// The version follows the art on its own line; println ends it.
		sb.append("  ValvaDex Java Agent v").append(Version.getFullVersion());
		System.out.println(sb);
		// The leading newline starts the art on a line of its own in the log.
		Logger.println("\n" + sb);
	}

	/**
	 * A one-line banner for the setup tools; it leaves the agent log alone.
	 */
	public static void printForUtil() {
		System.out.println("ValvaDex Java Agent v" + Version.getFullVersion());
	}
}
