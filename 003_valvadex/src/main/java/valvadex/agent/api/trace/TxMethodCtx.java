/*
 * Holds the trace context and pushed step returned by a start call, so the matching end can find
 * both.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;

public class TxMethodCtx {
	public TraceContext ctx;
	public MethodStepX step;

	public TxMethodCtx(TraceContext ctx, MethodStepX step) {
		this.ctx = ctx;
		this.step = step;

	}
}
