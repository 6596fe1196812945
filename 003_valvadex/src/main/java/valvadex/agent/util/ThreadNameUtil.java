package valvadex.agent.util;

public class ThreadNameUtil {

	/**
	 * Names an agent thread "ValvaDex-" plus its class name, e.g. "ValvaDex-Configure".
	 */
	public static void valvadex(Thread t) {
		t.setName("ValvaDex-" + t.getClass().getSimpleName());
	}
}
