/*
 * Tags the boot pack with CLOUD_PLATFORM: "aws" when the ECS metadata variable is set, otherwise
 * "kic" when kic_enabled is on and KicCheck confirms it; nothing is added when neither matches.
 */
package valvadex.agent.boot;

import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.counter.task.csp.KicCheck;
import valvadex.lang.pack.ParamPack;
import valvadex.util.StringUtil;

public class CloudPlatformHelper {

	/**
	 * Set only when a platform matched, not on every check.
	 */
	public static boolean HAS_CHECKED = false;
	
	static String check() {
		String v = System.getenv("ECS_CONTAINER_METADATA_URI");
		if (v != null) {
			HAS_CHECKED = true;
			return "aws";
		}
		
		if (ConfAgentTags.kic_enabled && KicCheck.isKic()) {
			HAS_CHECKED = true;
			return "kic";
		}
		
		return null;
	}
	
	public static void update(ParamPack param) {
		String csp = check();
		if (StringUtil.isNotEmpty(csp)) {
			param.put("CLOUD_PLATFORM", csp);
		}
	}
	
}
