package valvadex.agent.trace.urlnorm;

import java.util.LinkedHashSet;

import valvadex.lang.value.ListValue;

/**
 * URL patterns sent by the collection server (such as "/user/{id}/orders"), kept beside the
 * configured ones; a builder reads them with getUrls when it builds its tree.
 */
public class UrlNormMap {

	private LinkedHashSet<String> urls = new LinkedHashSet<String>();

	/**
	 * Returns true when a pattern was new.
	 */
	public synchronized boolean addUrls(ListValue list) {
		boolean changed = false;
		for (int i = 0; i < list.size(); i++) {
			String url = list.getString(i);
			// Null and empty entries are skipped. A duplicate is not counted as a change.
			if (url != null && url.length() > 0 && urls.add(url)) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Replaces all patterns; returns true when the set differs from before.
	 */
	public synchronized boolean resetUrls(ListValue list) {
		LinkedHashSet<String> old = urls;
		urls = new LinkedHashSet<String>();
		addUrls(list);
		// Set equality ignores order, so the same patterns in a new order report no change.
		return urls.equals(old) == false;
	}

	public synchronized void clear() {
		urls.clear();
	}

	public synchronized String[] getUrls() {
		// A new array, so the builder can walk it outside this lock.
		return urls.toArray(new String[urls.size()]);
	}
}
