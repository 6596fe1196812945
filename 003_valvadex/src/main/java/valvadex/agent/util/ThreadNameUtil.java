package valvadex.agent.util;

import valvadex.util.ThreadUtil;

public class ThreadNameUtil {

	/**
	 * Names an agent thread "ValvaDex-" plus its class name, e.g. "ValvaDex-Configure".
	 */
	public static void valvadex(Thread t) {
		// Overwrites whatever name the thread had; the thread is changed in place.
		t.setName(ThreadUtil.getName(t));
	}
}
