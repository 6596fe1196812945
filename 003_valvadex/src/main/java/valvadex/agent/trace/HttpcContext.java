/*
 * Groups a TraceContext, its Step, the HookArgs and an HttpcTraceHelper helper into a public-field
 * holder filled by its constructor.
 */
package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.Step;

public class HttpcContext {
	public TraceContext context;
	public Step step;
	public HookArgs hookArgs;
	public HttpcTraceHelper.IHelper helper;
	
	public HttpcContext(TraceContext ctx, Step step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		this.context = ctx;
		this.step = step;
		this.hookArgs = hookArgs;
		this.helper = helper;
	}

}
