package valvadex.agent.trace.urlnorm;

import java.util.HashMap;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Builds the tree of service URL patterns UrlNormProxy matches against: trace_normalize_urls and
 * the patterns the server sent (urlNormMap). Until the first build no name is normalized.
 */
public class UrlNormPathTreeBuilder {

	public static final UrlNormMap urlNormMap = new UrlNormMap();

	/**
	 * Volatile and replaced whole, never changed after construction, so readers see either the old
	 * tree or a complete new one.
	 */
	static volatile PathTree tree;

	private static final Configure conf = Configure.getInstance();
	private static String lastUrls;
	private static int lastReset;

	/**
	 * Builds first at notBeforeMillis, on a daemon thread; from then on a change of
	 * trace_normalize_urls rebuilds, and a change of trace_normalize_urls_reset also drops the
	 * patterns the server sent.
	 */
	public static void start(final long notBeforeMillis) {
		Thread t = new Thread("ValvaDex-UrlNorm") {
			public void run() {
				// A time already passed gives a wait of zero or less, and the build starts at
				// once.
				long wait = notBeforeMillis - System.currentTimeMillis();
				if (wait > 0) {
					ThreadUtil.sleep(wait);
				}
				build("boot", null);
				// Registered after the boot build. That build reads the configuration current at
				// that moment, so earlier changes are not missed.
				ConfObserver.add(UrlNormPathTreeBuilder.class.getName(), new Runnable() {
					public void run() {
						// Reset is checked first. A reset build reads trace_normalize_urls too, so
						// one build covers both changes.
						if (conf.trace_normalize_urls_reset != lastReset) {
							urlNormMap.clear();
							build("reset", null);
						} else if (CompareUtil.equals(conf.trace_normalize_urls, lastUrls) == false) {
							build("config", null);
						}
					}
				});
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * extra is not read: the callers pass null.
	 */
	public static synchronized void build(String reason, Object extra) {
		// Recorded under the same lock as the build, so the observer compares against what the
		// current tree was built from.
		lastUrls = conf.trace_normalize_urls;
		lastReset = conf.trace_normalize_urls_reset;
		tree = new PathTree(lastUrls, urlNormMap);
		Logger.println("UrlNorm", "build reason=" + reason + " patterns=" + tree.size());
	}

	/**
	 * URL patterns by path segment. A segment written "{name}" or "*" matches any one segment;
	 * where both fit, a literal segment is tried first.
	 */
	public static class PathTree {
		private static class Node {
			HashMap<String, Node> children;
			Node any;
			String pattern;
		}

		private final Node root = new Node();
		private int size;

		/**
		 * The comma-separated patterns of urls, then the patterns the server sent.
		 */
		public PathTree(String urls, UrlNormMap sent) {
			String[] v = StringUtil.tokenizer(urls, ",");
			if (v != null) {
				addAll(v);
			}
			addAll(sent.getUrls());
		}

		private void addAll(String[] patterns) {
			for (int i = 0; i < patterns.length; i++) {
				String p = StringUtil.trimToEmpty(patterns[i]);
				if (p.length() > 0) {
					add(p);
				}
			}
		}

		private void add(String pattern) {
			Node n = root;
			String[] seg = StringUtil.split(pattern, '/');
			for (int i = 0; i < seg.length; i++) {
				String s = seg[i];
				if (s.equals("*") || (s.startsWith("{") && s.endsWith("}"))) {
					if (n.any == null) {
						n.any = new Node();
					}
					n = n.any;
				} else {
					if (n.children == null) {
						n.children = new HashMap<String, Node>();
					}
					Node c = n.children.get(s);
					if (c == null) {
						c = new Node();
						n.children.put(s, c);
					}
					n = c;
				}
			}
			// size counts nodes that carry a pattern. A repeated shape counts once; a server
			// pattern with the shape of a configured one keeps the server's text, since it is
			// added later.
			if (n.pattern == null) {
				size++;
			}
			n.pattern = pattern;
		}

		/**
		 * The pattern that matches the whole path, or null.
		 */
		public String match(String path) {
			return match(root, StringUtil.split(path, '/'), 0);
		}

		private static String match(Node n, String[] seg, int i) {
			// A path that ends on a node with no pattern gives null. A prefix of a pattern does
			// not match.
			if (i == seg.length) {
				return n.pattern;
			}
			if (n.children != null) {
				Node c = n.children.get(seg[i]);
				if (c != null) {
					String p = match(c, seg, i + 1);
					// On null this falls back to the any child. With "/a/b/c" and "/a/{x}/d", the
					// path "/a/b/d" fails under "b" and gives "/a/{x}/d".
					if (p != null) {
						return p;
					}
				}
			}
			return n.any == null ? null : match(n.any, seg, i + 1);
		}

		public int size() {
			return size;
		}
	}
}
