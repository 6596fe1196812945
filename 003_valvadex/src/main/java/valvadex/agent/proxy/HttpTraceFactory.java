package valvadex.agent.proxy;

import java.lang.ref.WeakReference;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.util.IntKeyLinkedMap;

/**
 * The bridge from the servlet hook to the tracer. The servlet types are only visible from the
 * container's class loader, so the wrappers of valvadex.tracer.http.jar are loaded from
 * LoaderManager.getHttpLoader(<the loader of the request's class>), one per such loader.
 *
 * The hook calls, with the raw request and response:
 * start(Object, Object) -> Object (the transaction, or null), reject(Object) -> Error (non-null:
 * the request was answered and ended, return) and end(Object, Throwable).
 */
public class HttpTraceFactory {

	private static final String HTTP_TRACE = "valvadex.xtra.http.HttpTrace";

	/**
	 * The last loader made for the wrappers; the tools loader takes it as its parent.
	 */
	public static WeakReference<ClassLoader> httpLoader;

	/**
	 * Stands for a loader whose wrappers could not be made, so that it is not tried again.
	 */
	private static final IHttpTrace NONE = new IHttpTrace() {
		public HttpCtx wrap(Object request, Object response) {
			return null;
		}
	};

	/**
	 * Keyed by System.identityHashCode of the request's loader, with at most 20 entries.
	 */
	private static final IntKeyLinkedMap<IHttpTrace> traces = new IntKeyLinkedMap<IHttpTrace>().setMax(20);

	public static Object start(Object req, Object res) {
		// Without both objects there is nothing to trace, and the hook goes on untraced.
		if (req == null || res == null) {
			return null;
		}
		// NONE wraps to null, so a loader whose wrappers failed is untraced on every request.
		HttpCtx h = getHttpTrace(req.getClass().getClassLoader()).wrap(req, res);
		if (h == null) {
			return null;
		}
		return TxTrace.startHttpTx(h.request, h.response);
	}

	public static Error reject(Object ctx) {
		// instanceof is false for null, so a null ctx gives null and the hook carries on.
		if (ctx instanceof TraceContext) {
			return TxTrace.reject((TraceContext) ctx);
		}
		return null;
	}

	public static void end(Object ctx, Throwable thr) {
		// Anything other than a TraceContext is passed on as null.
		TxTrace.endHttpTx(ctx instanceof TraceContext ? (TraceContext) ctx : null, thr);
	}

	/**
	 * The wrappers of the loader used last, so that a container with one loader takes no lock.
	 */
	private static class Last {
		final ClassLoader loader;
		final IHttpTrace trace;

		Last(ClassLoader loader, IHttpTrace trace) {
			this.loader = loader;
			this.trace = trace;
		}
	}

	private static volatile Last last;

	static IHttpTrace getHttpTrace(ClassLoader parent) {
		// One volatile read, so the check and the return use the same pair.
		Last l = last;
		// Compared by identity, the same test the map key is built from.
		if (l != null && l.loader == parent) {
			return l.trace;
		}
		IHttpTrace t;
		synchronized (traces) {
			int key = System.identityHashCode(parent);
			t = traces.get(key);
			if (t == null) {
				// Made under the lock, so each loader's wrappers are built at most once and a
				// failure is stored as NONE.
				t = create(parent);
				traces.put(key, t);
			}
		}
		// Written outside the lock; a race only puts another valid pair in last.
		last = new Last(parent, t);
		return t;
	}

	private static IHttpTrace create(ClassLoader parent) {
		try {
			ClassLoader loader = LoaderManager.getHttpLoader(parent);
			if (loader == null) {
				return NONE;
			}
			// Set before the class is loaded, so it points at the new loader even if instantiation
			// then fails.
			httpLoader = new WeakReference<ClassLoader>(loader);
			Class<?> c = Class.forName(HTTP_TRACE, true, loader);
			return (IHttpTrace) c.newInstance();
		} catch (Throwable e) {
			Logger.println("A402", 10, "fail to create " + HTTP_TRACE, e);
		}
		// Reached only after a failure, which was logged above.
		return NONE;
	}
}
