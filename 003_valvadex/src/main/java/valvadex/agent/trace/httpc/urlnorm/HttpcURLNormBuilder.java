package valvadex.agent.trace.httpc.urlnorm;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.urlnorm.UrlNormMap;
import valvadex.agent.trace.urlnorm.UrlNormPathTreeBuilder.PathTree;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;

/**
 * Normalization of the paths of outgoing calls (trace_httpc_normalize_enabled): the pattern of
 * trace_httpc_normalize_urls or of the patterns the server sent (urlNormMap) that matches the whole
 * path, else the first trace_httpc_normalize_prefix the path is longer than and starts with,
 * written prefix + "*". With trace_httpc_trim_enabled, path parameters (";...") and a trailing '/'
 * are cut first. Until the first build only prefixes and trimming apply.
 */
public class HttpcURLNormBuilder {

	public static final UrlNormMap urlNormMap = new UrlNormMap();

	/**
	 * The field is volatile, so normalize on any thread sees a rebuilt tree without taking the
	 * lock.
	 */
	private static volatile PathTree tree;

	private static final Configure conf = Configure.getInstance();
	private static String lastUrls;

	/**
	 * Builds now; from then on a change of trace_httpc_normalize_urls rebuilds.
	 */
	public static void start() {
		build("boot");
		ConfObserver.add(HttpcURLNormBuilder.class.getName(), new Runnable() {
			public void run() {
				// The tree is rebuilt only when the pattern text differs from the one last built.
				if (CompareUtil.equals(conf.trace_httpc_normalize_urls, lastUrls) == false) {
					build("config");
				}
			}
		});
	}

	public static synchronized void build(String reason) {
		lastUrls = conf.trace_httpc_normalize_urls;
		tree = new PathTree(lastUrls, urlNormMap);
		Logger.println("UrlNorm", "httpc build reason=" + reason + " patterns=" + tree.size());
	}

	/**
	 * The normalized path; the same instance when nothing applies.
	 */
	public static String normalize(String path) {
		if (path == null)
			return null;
		if (conf.trace_httpc_trim_enabled) {
			path = trim(path);
		}
		// The tree is read once, so a build running meanwhile cannot swap it between the null
		// check and the match.
		PathTree t = tree;
		if (t != null) {
			String p = t.match(path);
			if (p != null) {
				// The caller's own instance comes back when the pattern equals the path.
				return p.equals(path) ? path : p;
			}
		}
		String[] prefix = conf.trace_httpc_normalize_prefix;
		for (int i = 0; i < prefix.length; i++) {
			if (path.length() > prefix[i].length() && path.startsWith(prefix[i])) {
				return prefix[i] + "*";
			}
		}
		return path;
	}

	static String trim(String path) {
		int x = path.indexOf(';');
		if (x >= 0) {
			path = path.substring(0, x);
		}
		// One trailing slash is cut, and "/" itself is kept, so "/a/;v=1" becomes "/a".
		if (path.length() > 1 && path.charAt(path.length() - 1) == '/') {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}
}
