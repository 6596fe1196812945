/*
 * Adds named message steps to a trace profile. Each name is hashed and its text registered under
 * the hash. The step records the current elapsed time, the message text and an optional int value.
 * Without a context nothing is recorded.
 */
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TxMessage {
	public static void trace(String name, String msg) {
		trace(TraceContextManager.getLocalContext(), name, msg);
	}

	public static void trace(String name, String msg, int value) {
		trace(TraceContextManager.getLocalContext(), name, msg, value);
	}

	/**
	 * The step is stamped at the moment of the call and has no duration.
	 */
	public static void trace(TraceContext ctx, String name, String msg) {
		if (ctx != null) {
			MessageStep p = new MessageStep();
			p.start_time = ctx.getElapsedTime();
			p.hash = HashUtil.hash(name);
			DataTextAgent.MESSAGE.add(p.hash, name);
			p.desc = msg;
			ctx.profile.add(p);
		}
	}

	public static void trace(TraceContext ctx, String name, String msg, int value) {
		if (ctx != null) {
			MessageStep p = new MessageStep();
			p.start_time = ctx.getElapsedTime();
			p.hash = HashUtil.hash(name);
			DataTextAgent.MESSAGE.add(p.hash, name);
			p.desc = msg;
			p.value = value;
			ctx.profile.add(p);
		}
	}
}
