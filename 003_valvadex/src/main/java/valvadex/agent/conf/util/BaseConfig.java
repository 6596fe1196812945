package valvadex.agent.conf.util;

import java.util.Properties;

/**
 * The base configuration fetched by ConfBaseClientThread. Configure reloads when filetime changes
 * and then lays its local file over the base.
 */
public class BaseConfig {

	// null while no base configuration is in use
	public static volatile Properties property = null;
	public static volatile long filetime = 0;

	/**
	 * Base keys first, then the local ones, so a local key overrides the same base key.
	 */
	public static Properties create(Properties local) {
		Properties out = new Properties();
		// Reads the volatile field once so the base cannot change between the null check and
		// putAll.
		Properties base = property;
		if (base != null) {
			out.putAll(base);
		}
		out.putAll(local);
		return out;
	}

	/**
	 * Replaces the base (null drops it) and moves filetime on when it differs, so the next
	 * Configure poll reloads.
	 */
	static synchronized void update(Properties base) {
		Properties old = property;
		if (base == null ? old == null : base.equals(old))
			return;
		property = base;
		// Math.max keeps filetime rising when the clock steps back or two updates fall in the same
		// ms: filetime 1000 with clock 1000 gives 1001.
		filetime = Math.max(System.currentTimeMillis(), filetime + 1);
	}
}
