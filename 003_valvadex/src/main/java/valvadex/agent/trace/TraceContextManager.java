package valvadex.agent.trace;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context bound to each thread, and the registry of active transactions by txid. Child and
 * branch contexts share their parent's txid and are only attached to their thread.
 */
public class TraceContextManager {

	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	/**
	 * Only contexts given to start are registered here. attach binds a context to the thread
	 * without registering it, so getContext, size and findThread never see such a context.
	 */
	private static final ConcurrentHashMap<Long, TraceContext> entries = new ConcurrentHashMap<Long, TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	/**
	 * Async senders (such as a Kafka producer) are called on the thread that runs the transaction,
	 * so the thread's own context is the one to propagate.
	 */
	public static TraceContext getCurrentAsyncContext() {
		return local.get();
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static void start(TraceContext ctx) {
		entries.put(ctx.txid, ctx);
		local.set(ctx);
	}

	/**
	 * Unregisters the transaction and unbinds it from this thread, unless this thread runs another
	 * one (an end called from elsewhere).
	 */
	public static void end(long txid) {
		// The transaction is unregistered whatever thread calls end. A child or branch context
		// bound to this thread carries the same txid, so it is unbound too.
		entries.remove(txid);
		TraceContext ctx = local.get();
		if (ctx != null && ctx.txid == txid) {
			local.remove();
		}
	}

	public static int size() {
		return entries.size();
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entries.elements();
	}

	public static TraceContext getContext(long txid) {
		return entries.get(txid);
	}

	/**
	 * This scans every registered context in turn. The first one whose thread has this id wins,
	 * and null comes back when none does.
	 */
	public static TraceContext findThread(long threadId) {
		Enumeration<TraceContext> en = entries.elements();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			Thread t = ctx.thread;
			if (t != null && t.getId() == threadId) {
				return ctx;
			}
		}
		return null;
	}
}
