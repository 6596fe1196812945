package valvadex.agent.trace.httpc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.LoaderManager;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntKeyLinkedMap;

/**
 * The client side of an outbound call hooked by HttpcASM. The helper is chosen by the hooked
 * (identity) class name, or by the object for a subclass of java.net.HttpURLConnection matched
 * through the configuration. At the start it sets ctx.httpc_url (the path, normalized when
 * trace_httpc_normalize_enabled), httpc_host and httpc_port, and, with multi-transaction tracing
 * on, puts the trace headers on the request so that the called service links its transaction to
 * this step; at the end it reads the status.
 */
public class HttpcTraceHelper {

	public interface IHelper {
		HttpcEndValue end(TraceContext ctx, HookArgs hookArgs, Throwable thr);
	}

	public static class HttpcEndValue {
		public int status;
		public String status_reason;

		HttpcEndValue(int status, String status_reason) {
			this.status = status;
			this.status_reason = status_reason;
		}
	}

	abstract static class Helper implements IHelper {
		final String driver;

		Helper(String driver) {
			this.driver = driver;
		}

		/**
		 * Sets the target on ctx and sends the headers; false when this call is not traced.
		 */
		abstract boolean start(TraceContext ctx, HttpcStepX step, HookArgs args);
	}

	private static final Configure conf = Configure.getInstance();
	/**
	 * Keys are class names with '/' separators, as hookArgs.className gives them. The map is
	 * filled only in the static block and only read afterwards.
	 */
	private static final Map<String, Helper> helpers = new HashMap<String, Helper>();
	private static final Helper urlConnection = new UrlConnectionHelper();

	static {
		Helper urlArg = new UrlArgHelper("remote");
		helpers.put("sun/net/www/protocol/http/HttpURLConnection", urlConnection);
		helpers.put("weblogic/net/http/HttpURLConnection", urlConnection);
		Helper hc4 = new HttpClient4Helper();
		helpers.put("org/apache/http/impl/client/InternalHttpClient", hc4);
		helpers.put("org/apache/http/impl/client/MinimalHttpClient", hc4);
		helpers.put("org/apache/http/impl/client/AbstractHttpClient", hc4);
		Helper hc5 = new HttpClient5Helper();
		helpers.put("org/apache/hc/client5/http/impl/classic/InternalHttpClient", hc5);
		helpers.put("org/apache/hc/client5/http/impl/classic/MinimalHttpClient", hc5);
		helpers.put("org/apache/commons/httpclient/HttpClient", new HttpClient3Helper());
		Helper spring = new SpringHelper();
		helpers.put("org/springframework/web/client/AbstractClientHttpRequest", spring);
		helpers.put("org/springframework/web/client/Netty4ClientHttpRequest", spring);
		helpers.put("org/springframework/web/client/OkHttpClientHttpRequest", spring);
		helpers.put("httpc/FakeHttpc", urlArg);
		helpers.put("org/apache/soap/rpc/Call", urlArg);
		helpers.put("play/libs/WS$WSRequestHolder", urlArg);
		helpers.put("io/reactivex/netty/protocol/http/client/HttpClientImpl", urlArg);
		helpers.put("tmax/webt/WebtRemoteService", new UrlArgHelper("Tmax"));
		helpers.put("weblogic/wtc/gwt/TuxedoConnection", new UrlArgHelper("Tuxedo"));
		helpers.put("bea/jolt/pool/SessionPool", new UrlArgHelper("Jolt"));
		helpers.put("com/sap/conn/jco/JCoFunction", new JCoHelper());
	}

	public static IHelper start(TraceContext ctx, HttpcStepX step, HookArgs hookArgs) {
		Helper h = helpers.get(hookArgs.className);
		// A subclass of HttpURLConnection that is not listed by name still gets the connection
		// helper.
		if (h == null && hookArgs._this instanceof HttpURLConnection) {
			h = urlConnection;
		}
		if (h == null) {
			return null;
		}
		// endHttpc clears url and host but not the port, which must not carry over to this call.
		ctx.httpc_url = null;
		ctx.httpc_host = null;
		ctx.httpc_port = 0;
		boolean traced;
		try {
			traced = h.start(ctx, step, hookArgs);
		} catch (Throwable t) {
			Logger.println("A181", 10, "httpc " + hookArgs.className, t);
			traced = false;
		}
		if (traced == false) {
			// Whatever a failed or declined start set is dropped, so it cannot be taken for this
			// call's target.
			ctx.httpc_url = null;
			ctx.httpc_host = null;
			ctx.httpc_port = 0;
			return null;
		}
		// This runs on whatever the helper set as url, including a JCo function name.
		if (conf.trace_httpc_normalize_enabled) {
			ctx.httpc_url = HttpcURLNormBuilder.normalize(ctx.httpc_url);
		}
		// The driver is set only on a traced call.
		step.driver = h.driver;
		return h;
	}

	/**
	 * The headers that carry the trace to the called service, as key, value, key, value...: this
	 * agent's identity, the caller's service (for the caller statistics), the transaction and this
	 * step when the transaction is sampled (mtid), and the custom trace id the transaction came with.
	 */
	static String[] traceHeaders(TraceContext ctx, HttpcStepX step) {
		if (ConfMTrace.mtrace_enabled == false) {
			// An empty array makes every helper's header loop add nothing.
			return new String[0];
		}
		// Eight slots hold at most four key/value pairs. One more header needs a larger array.
		String[] h = new String[8];
		int n = 0;
		h[n++] = ConfMTrace._trace_mtrace_poid_key;
		h[n++] = TraceContext.transferPOID();
		if (ConfMTrace.stat_mtrace_enabled) {
			h[n++] = ConfMTrace._trace_mtrace_spec_key1;
			h[n++] = ctx.transferSPEC_URL1();
		}
		// mtid 0 means the transaction is not sampled, so no caller header is sent.
		if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
			h[n++] = ConfMTrace._trace_mtrace_caller_key;
			h[n++] = ctx.transferMTID_CALLERTX(step.stepId);
		}
		if (ConfMTrace._custom_trace_header_enabled && ConfMTrace.custom_trace_header_key != null && ctx.custid != null) {
			h[n++] = ConfMTrace.custom_trace_header_key;
			h[n++] = ctx.custid;
		}
		// The array is trimmed to the pairs filled, so callers can step by 2 up to length.
		String[] out = new String[n];
		System.arraycopy(h, 0, out, 0, n);
		return out;
	}

	/**
	 * Sets url (the path, without query), host and port from a URL text; a text that is no
	 * absolute URL (a service name, a relative path) becomes the url as it is.
	 */
	static void setTarget(TraceContext ctx, String s) {
		if (s == null) {
			return;
		}
		int x = s.indexOf("://");
		if (x < 0) {
			ctx.httpc_url = path(s, 0);
			return;
		}
		int hs = x + 3;
		int he = hs;
		// The authority ends at the first '/', '?' or '#', or at the end of the text.
		while (he < s.length() && "/?#".indexOf(s.charAt(he)) < 0) {
			he++;
		}
		String authority = s.substring(hs, he);
		// Only what follows the last '@' is kept, which drops the user info.
		int at = authority.lastIndexOf('@');
		if (at >= 0) {
			authority = authority.substring(at + 1);
		}
		int colon = authority.lastIndexOf(':');
		int port = -1;
		// A colon inside brackets belongs to an IPv6 literal. "[::1]" has no port and keeps its
		// brackets, while "[::1]:8080" has port 8080.
		if (colon >= 0 && authority.indexOf(']', colon) < 0) {
			try {
				// A port that does not parse, as in "h:", is dropped along with its colon, and the
				// scheme's default is taken.
				port = Integer.parseInt(authority.substring(colon + 1));
			} catch (NumberFormatException e) {
			}
			authority = authority.substring(0, colon);
		}
		if (port < 0) {
			// Any scheme starting with "https", in any case, defaults to 443. Every other scheme
			// defaults to 80.
			port = s.regionMatches(true, 0, "https", 0, 5) ? 443 : 80;
		}
		ctx.httpc_host = authority;
		ctx.httpc_port = port;
		ctx.httpc_url = path(s, he);
	}

	private static String path(String s, int from) {
		int end = from;
		while (end < s.length() && s.charAt(end) != '?' && s.charAt(end) != '#') {
			end++;
		}
		return end == from ? "/" : s.substring(from, end);
	}

	/**
	 * java.net.HttpURLConnection (sun and weblogic): the headers go on at the first hooked call
	 * (connect, getOutputStream or getInputStream), while they can still be set; the step is the
	 * first getInputStream, which sends the request and reads the response, and takes the step id
	 * the headers carry. Later calls on the connection (getResponseCode calls getInputStream again)
	 * are not traced.
	 */
	static class UrlConnectionHelper extends Helper {
		/** connection -> {step id sent, 1 once measured} */
		private final Map<HttpURLConnection, long[]> sent = Collections
				.synchronizedMap(new WeakHashMap<HttpURLConnection, long[]>());

		UrlConnectionHelper() {
			super("HttpURLConnection");
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			if ((args._this instanceof HttpURLConnection) == false) {
				return false;
			}
			HttpURLConnection conn = (HttpURLConnection) args._this;
			// The first hooked call on a connection records the step id and sends the headers. The
			// id is kept so that the measured getInputStream step carries the id the headers
			// announced.
			long[] st = sent.get(conn);
			if (st == null) {
				st = new long[] { step.stepId, 0 };
				sent.put(conn, st);
				String[] h = traceHeaders(ctx, step);
				for (int i = 0; i < h.length; i += 2) {
					try {
						conn.setRequestProperty(h[i], h[i + 1]);
					} catch (IllegalStateException alreadyConnected) {
						break;
					}
				}
			} else if (st[1] != 0) {
				// Once the connection is measured, later calls make no step, such as the
				// getInputStream inside getResponseCode.
				return false;
			}
			// connect and getOutputStream only send the headers.
			if ("getInputStream".equals(args.methodName) == false) {
				return false;
			}
			st[1] = 1;
			// The step takes the id sent with the headers, even when those went on at an earlier
			// call.
			step.stepId = st[0];
			URL url = conn.getURL();
			// getPath carries no query, and an empty path becomes "/".
			ctx.httpc_url = url.getPath().length() == 0 ? "/" : url.getPath();
			ctx.httpc_host = url.getHost();
			// getPort is -1 when the URL names no port, and then the protocol's default is used.
			ctx.httpc_port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			HttpURLConnection conn = (HttpURLConnection) args._this;
			try {
				// The response is in by now: on an error status getInputStream threw, and the
				// connection answers from what it read.
				int status = conn.getResponseCode();
				// getResponseCode gives -1 for a response that is not valid HTTP, which is
				// recorded as 0. Any failure gives no end value.
				return new HttpcEndValue(status < 0 ? 0 : status, conn.getResponseMessage());
			} catch (Throwable t) {
				return null;
			}
		}
	}

	/**
	 * Apache HttpClient 4: doExecute or execute(HttpHost target, HttpRequest request, HttpContext),
	 * reached through the valvadex.tracer.httpc module loaded over the client's class loader.
	 */
	static class HttpClient4Helper extends Helper {
		HttpClient4Helper() {
			super("HttpClient4");
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			IHttpClient hc = getHttpClient(args._this);
			// A null IHttpClient (embedded modules off, or the module unavailable) or a missing
			// request argument leaves the call untraced.
			if (hc == null || args.args == null || args.args.length < 2 || args.args[1] == null) {
				return false;
			}
			Object target = args.args[0];
			Object request = args.args[1];
			ctx.httpc_url = hc.getURI(request);
			// Without a target host, host and port come from the request.
			Object hostOf = target != null ? target : request;
			ctx.httpc_host = hc.getHost(hostOf);
			ctx.httpc_port = hc.getPort(hostOf);
			String[] h = traceHeaders(ctx, step);
			for (int i = 0; i < h.length; i += 2) {
				hc.addHeader(request, h[i], h[i + 1]);
			}
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			// No response, because the call threw, gives no end value.
			if (args.returnValue == null) {
				return null;
			}
			IHttpClient hc = getHttpClient(args._this);
			if (hc == null) {
				return null;
			}
			return new HttpcEndValue(hc.getStatus(args.returnValue), hc.getStatusReason(args.returnValue));
		}
	}

	/**
	 * Commons HttpClient 3: executeMethod(HostConfiguration, HttpMethod, HttpState) returns the
	 * status.
	 */
	static class HttpClient3Helper extends Helper {
		HttpClient3Helper() {
			super("HttpClient3");
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			if (args.args == null || args.args.length < 2 || args.args[1] == null) {
				return false;
			}
			Object method = args.args[1];
			setTarget(ctx, String.valueOf(invoke(method, "getURI")));
			Object hostConf = args.args[0];
			// A host from the HostConfiguration replaces the one setTarget read from the URI. Its
			// port replaces that port only when positive.
			Object host = hostConf == null ? null : invoke(hostConf, "getHost");
			if (host != null) {
				ctx.httpc_host = host.toString();
				Object port = invoke(hostConf, "getPort");
				if (port instanceof Integer && ((Integer) port).intValue() > 0) {
					ctx.httpc_port = ((Integer) port).intValue();
				}
			}
			String[] h = traceHeaders(ctx, step);
			for (int i = 0; i < h.length; i += 2) {
				invoke(method, "setRequestHeader", new Class[] { String.class, String.class },
						new Object[] { h[i], h[i + 1] });
			}
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			if ((args.returnValue instanceof Integer) == false) {
				return null;
			}
			Object reason = invoke(args.args[1], "getStatusText");
			return new HttpcEndValue(((Integer) args.returnValue).intValue(), reason == null ? null : reason.toString());
		}
	}

	/**
	 * Apache HttpClient 5 classic: doExecute(HttpHost target, ClassicHttpRequest request, HttpContext)
	 * returns the response; the target is absent when the request carries its own authority.
	 */
	static class HttpClient5Helper extends Helper {
		HttpClient5Helper() {
			super("HttpClient5");
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			if (args.args == null || args.args.length < 2 || args.args[1] == null) {
				return false;
			}
			Object target = args.args[0];
			Object request = args.args[1];
			// With a target, its URI and the request path are joined. Without one, the request's
			// own URI is used.
			setTarget(ctx, target == null ? String.valueOf(invoke(request, "getUri"))
					: invoke(target, "toURI") + String.valueOf(invoke(request, "getPath")));
			String[] h = traceHeaders(ctx, step);
			for (int i = 0; i < h.length; i += 2) {
				// setHeader(String, Object) is the signature looked up.
				invoke(request, "setHeader", new Class[] { String.class, Object.class }, new Object[] { h[i], h[i + 1] });
			}
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			// A null response makes invoke return null, so there is no end value.
			Object status = invoke(args.returnValue, "getCode");
			if ((status instanceof Integer) == false) {
				return null;
			}
			Object reason = invoke(args.returnValue, "getReasonPhrase");
			return new HttpcEndValue(((Integer) status).intValue(), reason == null ? null : reason.toString());
		}
	}

	/**
	 * Spring's ClientHttpRequest.execute(): the request knows its URI and headers, the response
	 * its status.
	 */
	static class SpringHelper extends Helper {
		SpringHelper() {
			super("RestTemplate");
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			Object uri = invoke(args._this, "getURI");
			if (uri == null) {
				return false;
			}
			setTarget(ctx, uri.toString());
			Object headers = invoke(args._this, "getHeaders");
			String[] h = traceHeaders(ctx, step);
			// Without headers the call is still traced, but it sends none.
			for (int i = 0; headers != null && i < h.length; i += 2) {
				invoke(headers, "set", new Class[] { String.class, String.class }, new Object[] { h[i], h[i + 1] });
			}
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			Object res = args.returnValue;
			if (res == null) {
				return null;
			}
			Object status = invoke(res, "getRawStatusCode");
			Object reason = invoke(res, "getStatusText");
			// A status that is not an Integer is recorded as 0.
			return new HttpcEndValue(status instanceof Integer ? ((Integer) status).intValue() : 0,
					reason == null ? null : reason.toString());
		}
	}

	/**
	 * Calls whose target is their first argument: a URL or URI, a URL text, a service name (Tmax,
	 * Tuxedo, Jolt), or a request object with a url field or a getUri() method (Play WS, RxNetty).
	 * These carry no headers of ours, and their result is no HTTP status.
	 */
	static class UrlArgHelper extends Helper {
		UrlArgHelper(String driver) {
			super(driver);
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			if (args.args == null || args.args.length == 0 || args.args[0] == null) {
				return false;
			}
			Object a = args.args[0];
			// URL, URI and String arguments are read as text. Anything else is read through a
			// public url field, then through getUri().
			if (a instanceof URL || a instanceof URI || a instanceof String) {
				setTarget(ctx, a.toString());
				return true;
			}
			Object u = field(a, "url");
			if (u == null) {
				u = invoke(a, "getUri");
			}
			if (u == null) {
				return false;
			}
			setTarget(ctx, u.toString());
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			return null;
		}
	}

	/**
	 * SAP JCo JCoFunction.execute(destination): the function name is the url.
	 */
	static class JCoHelper extends Helper {
		JCoHelper() {
			super("JCo");
		}

		boolean start(TraceContext ctx, HttpcStepX step, HookArgs args) {
			Object name = invoke(args._this, "getName");
			if (name == null) {
				return false;
			}
			// Only the url is set; host and port stay as start cleared them.
			ctx.httpc_url = name.toString();
			return true;
		}

		public HttpcEndValue end(TraceContext ctx, HookArgs args, Throwable thr) {
			return null;
		}
	}

	private static final String HTTP_CLIENT4 = "valvadex.xtra.httpc.HttpClient4";
	/** IHttpClient per client class loader, or Boolean.FALSE when the module could not be had. */
	private static final IntKeyLinkedMap<Object> clients = new IntKeyLinkedMap<Object>().setMax(20);

	/**
	 * The IHttpClient of the module loaded over the loader of the client object (the library's
	 * types are only visible from there); null when embedded modules are off or it cannot load.
	 */
	static IHttpClient getHttpClient(Object client) {
		if (ConfHook._enable_emb_httpc == false || client == null) {
			return null;
		}
		ClassLoader parent = client.getClass().getClassLoader();
		// Classes of the boot loader have a null loader, which gives key 0.
		int key = System.identityHashCode(parent);
		Object hc;
		// Under the lock, a class loader gets one load attempt. A failure is kept as Boolean.FALSE
		// and is not retried.
		synchronized (clients) {
			hc = clients.get(key);
			if (hc == null) {
				hc = Boolean.FALSE;
				try {
					ClassLoader loader = LoaderManager.getHttpClientLoader(parent);
					if (loader != null) {
						hc = Class.forName(HTTP_CLIENT4, true, loader).newInstance();
					}
				} catch (Throwable e) {
					Logger.println("A182", 10, "fail to create " + HTTP_CLIENT4, e);
				}
				clients.put(key, hc);
			}
		}
		return hc instanceof IHttpClient ? (IHttpClient) hc : null;
	}

	static Object invoke(Object o, String name) {
		return invoke(o, name, new Class[0], new Object[0]);
	}

	/**
	 * A public method of the object by reflection; null when it is missing or fails.
	 */
	static Object invoke(Object o, String name, Class<?>[] types, Object[] values) {
		if (o == null) {
			return null;
		}
		try {
			Method m = o.getClass().getMethod(name, types);
			// A public method declared in a non-public class cannot be invoked by reflection
			// without setAccessible(true).
			if (Modifier.isPublic(m.getDeclaringClass().getModifiers()) == false) {
				m.setAccessible(true);
			}
			return m.invoke(o, values);
		} catch (Throwable t) {
			return null;
		}
	}

	static Object field(Object o, String name) {
		try {
			// getField finds public fields only. A missing or unreadable field, or a null object,
			// gives null.
			Field f = o.getClass().getField(name);
			return f.get(o);
		} catch (Throwable t) {
			return null;
		}
	}
}
