package valvadex.agent.trace;

import valvadex.agent.conf.ConfThrottle;
import valvadex.io.DataInputX;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

/**
 * The throttle lists of ConfThrottle, each a comma-separated setting parsed again only when its
 * text changes.
 */
public class Throttle {

	/**
	 * One parsed setting: its text, its entries, and their hashes (URLs, domains) or IPv4 values.
	 */
	private static class Parsed {
		final String raw;
		final String[] items;
		final IntSet set = new IntSet();

		Parsed(String raw, boolean ip) {
			this.raw = raw;
			String[] v = StringUtil.tokenizer(raw, ",");
			int n = 0;
			String[] tmp = new String[v == null ? 0 : v.length];
			for (int i = 0; i < tmp.length; i++) {
				String x = StringUtil.trimToEmpty(v[i]);
				// Blank entries are skipped: "a, ,b" gives two items.
				if (x.length() == 0) {
					continue;
				}
				tmp[n++] = x;
				if (ip) {
					// An entry that does not parse as an address stays in items but not in the
					// set.
					try {
						set.put(DataInputX.toInt(IPUtil.toBytes(x), 0));
					} catch (Throwable e) {
					}
				} else {
					set.put(HashUtil.hash(x));
				}
			}
			items = new String[n];
			System.arraycopy(tmp, 0, items, 0, n);
		}
	}

	/**
	 * Volatile, so each check reads the newest parsed object. Two threads may each parse the same
	 * text, and either result is kept.
	 */
	private static volatile Parsed blockingUrl, blockingIp, ignoreDomain, ignoreContext, passingUrl, passingPrefix;

	private static Parsed get(Parsed old, String raw, boolean ip) {
		// Reference comparison: the same String object means an unchanged setting, and a new
		// object is parsed again even if its text is equal.
		if (old != null && old.raw == raw) {
			return old;
		}
		return new Parsed(raw, ip);
	}

	/**
	 * A blocked URL or client IP is blocked unless the request's host is an ignored domain or its
	 * name starts with an ignored context; those two come from the thread's transaction.
	 */
	public static boolean isBlocking(int serviceHash, int remoteIp) {
		Parsed url = blockingUrl = get(blockingUrl, ConfThrottle.throttle_blocking_url, false);
		Parsed ip = blockingIp = get(blockingIp, ConfThrottle.throttle_blocking_ip, true);
		// A remoteIp of 0 means unknown, so only the URL list can block it.
		if (url.set.contains(serviceHash) == false && (remoteIp == 0 || ip.set.contains(remoteIp) == false)) {
			return false;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			// Without a transaction no ignore rule can apply, so the block stands.
			return true;
		}
		Parsed domain = ignoreDomain = get(ignoreDomain, ConfThrottle.throttle_blocking_ignore_domain, false);
		if (ctx.http_host != null && domain.set.contains(HashUtil.hash(ctx.http_host))) {
			return false;
		}
		Parsed context = ignoreContext = get(ignoreContext, ConfThrottle.throttle_blocking_ignore_context, false);
		return startsWith(ctx.service_name, context.items) == false;
	}

	/**
	 * Requests exempt from throttle_limit: the passing URLs and prefixes, and, when
	 * throttle_target_urls is set, every URL not listed there.
	 */
	public static boolean isPassing(int serviceHash, String name) {
		IntSet target = ConfThrottle.throttle_target_urls;
		// An empty target set makes every URL a target.
		if (target != null && target.size() > 0 && target.contains(serviceHash) == false) {
			return true;
		}
		Parsed url = passingUrl = get(passingUrl, ConfThrottle.throttle_passing_url, false);
		if (url.set.contains(serviceHash)) {
			return true;
		}
		Parsed prefix = passingPrefix = get(passingPrefix, ConfThrottle.throttle_passing_url_prefix, false);
		// The prefix "/static/" passes "/static/a.js".
		return startsWith(name, prefix.items);
	}

	private static boolean startsWith(String name, String[] prefixes) {
		// A null name matches no prefix.
		if (name == null) {
			return false;
		}
		for (int i = 0; i < prefixes.length; i++) {
			if (name.startsWith(prefixes[i])) {
				return true;
			}
		}
		return false;
	}
}
