/*
 * Adds a DEBUG MessageStep to a trace context's profile, stamped with its elapsed time, after
 * registering the DEBUG text under its hash.
 */
package valvadex.agent.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.pack.TextPack;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class ProfileUtil {
	public static void debug(TraceContext ctx, String log) {
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("DEBUG");
		step.desc = log;
		DataTextAgent.getInstance().add(TextPack.MESSAGE, step.hash, "DEBUG");
		ctx.profile.add(step);
	}

}
