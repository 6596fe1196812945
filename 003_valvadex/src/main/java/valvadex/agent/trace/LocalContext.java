/*
 * Holds a Step and its TraceContext, two untyped option slots, a service flag and a time value;
 * the constructors fill context, step and option.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class LocalContext {
	public Step step;
	public TraceContext context;
	public Object option;
	public Object option2;
	public boolean service;
	public long time1;

	public LocalContext() {
	}

	public LocalContext(TraceContext ctx, Step step) {
		this.context = ctx;
		this.step = step;
	}

	public LocalContext(TraceContext ctx, Step step, Object option) {
		this.context = ctx;
		this.step = step;
		this.option = option;
	}
}
