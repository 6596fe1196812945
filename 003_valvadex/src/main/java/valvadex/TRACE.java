/*
 * Static entry points that let application code read the current thread's trace context, detach it
 * and reattach it, add profile messages to it, and start or end an HTTP transaction trace.
 * Contexts cross this API as plain Object, so callers need no agent types. jump takes a context
 * off one thread and set attaches it on another.
 */
package valvadex;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TRACE {
    public static class TrKey {
        public long mtid;
        public int mdepth;
        public long txid;
    }

    public static Object get() {
        return TraceContextManager.getLocalContext();
    }

    /**
     * Returns a TrKey even when no context is active, with all three fields left at 0.
     */
    public static TrKey getTrKey() {
        TrKey trid = new TrKey();
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            trid.mtid = ctx.mtid;
            trid.mdepth = ctx.mdepth;
            trid.txid = ctx.txid;
        }
        return trid;
    }

    /**
     * Removes the context from the current thread and returns it, possibly null, so it can later
     * be passed to set, perhaps on another thread.
     */
    public static Object jump() {
        TraceContext ctx = TraceContextManager.getLocalContext();
        TraceContextManager.detach();
        return ctx;
    }

    public static void set(Object ctxObj) {
        TraceContext ctx = (TraceContext) ctxObj;
        if (ctx == null)
            return;
        // A null context is ignored. Otherwise the context's thread field is rebound to the caller
        // before attaching, so it names the thread now running it.
        ctx.thread = Thread.currentThread();
        TraceContextManager.attach(ctx);
    }

    /**
     * Does nothing outside a trace. The title is stored by hash in the MESSAGE text table, and the
     * step keeps only the hash. start_time is the context's elapsed time at this call, while time
     * and value carry the caller's elapsed and total milliseconds.
     */
    public static void profile(String title, String description, int elapsedMs, int totalMs) {
        TraceContext ctx = TraceContextManager.getLocalContext();

        if (ctx != null) {
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = HashUtil.hash(title);
            DataTextAgent.MESSAGE.add(step.hash, title);
            step.time = elapsedMs;
            step.value = totalMs;
            step.desc = description;

            ctx.profile.add(step);
        }
    }

    /**
     * Same as the method above, but it writes to a context obtained earlier, from get or jump, so
     * it works on a thread with none attached.
     */
    public static void profile(Object ctxObj, String title, String description, int elapsedMs, int totalMs) {
        if (ctxObj != null) {
            TraceContext ctx = (TraceContext) ctxObj;
            MessageStep step = new MessageStep();
            step.start_time = ctx.getElapsedTime();
            step.hash = HashUtil.hash(title);
            DataTextAgent.MESSAGE.add(step.hash, title);
            step.time = elapsedMs;
            step.value = totalMs;
            step.desc = description;

            ctx.profile.add(step);
        }
    }

    public static Object start(Request req, Response res) {
        return TxTrace.startHttpTx(req, res);
    }

    /**
     * Anything that is not a TraceContext, including null, is ignored.
     */
    public static void end(Object ctx, Throwable th) {
        if (ctx instanceof TraceContext) {
            TxTrace.endHttpTx((TraceContext) ctx, th);
        }
    }


}
