/*
 * Runs a daemon thread that wakes every 5 seconds and scans active trace contexts for transactions
 * running at least long_active_alert_limit. It sends one summary event counting those transactions
 * per service name. Each txid is remembered in a set capped at 1000 entries, so a transaction is
 * counted once. Alerts are spaced by long_active_alert_interval, measured from the last scan that
 * found something, and a limit of 0 or less turns scanning off.
 */
package valvadex.agent.counter.meter;

import java.util.Comparator;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.EventPack;
import valvadex.util.CompareUtil;
import valvadex.util.LongLinkedSet;
import valvadex.util.StringIntLinkedMap;
import valvadex.util.ThreadUtil;

public class LongtimeActiveWarning extends Thread {
	private static LongtimeActiveWarning instance = null;

	/**
	 * Synchronized lazy creation: the first call builds the thread, marks it as a daemon, starts
	 * it and names it. Later calls return the same instance.
	 */
	public static final synchronized LongtimeActiveWarning getInstance() {
		if (instance == null) {
			instance = new LongtimeActiveWarning();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	protected LongLinkedSet longTxSet = new LongLinkedSet().setMax(1000);

	public void run() {

		while (true) {
			ThreadUtil.sleep(5000);
			try {
				if (conf.long_active_alert_limit > 0) {
					process();
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();

	protected void process() {
		long now = System.currentTimeMillis();
		if (now - last_alert < conf.long_active_alert_interval) {
			return;
		}
		// Holds at most 100 service names per scan.
		StringIntLinkedMap urls = new StringIntLinkedMap().setMax(100);
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		int n = 0;
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx != null) {
				if (conf.ignore_long_active.contains(ctx.service_hash) == false) {
					if (longTxSet.contains(ctx.txid) == false) {
						int elapsed = ctx.getElapsedTime();
						if (elapsed >= conf.long_active_alert_limit) {
							longTxSet.put(ctx.txid);
							urls.add(ctx.service_name, 1);

						}
					}
				}
			}
			n++;
		}

		if (urls.size() > 0) {
			// Updated only when something was found, so quiet scans don't delay the next alert.
			last_alert = now;
			// alert
			urls.sort(new Comparator<StringIntLinkedMap.StringIntLinkedEntry>() {
				public int compare(StringIntLinkedMap.StringIntLinkedEntry o1,
						StringIntLinkedMap.StringIntLinkedEntry o2) {
					// Sorts by count descending, then by name ascending; {a=1, b=3, c=3} becomes
					// b, c, a.
					int c = CompareUtil.compareTo(o2.getValue(), o1.getValue());
					return c != 0 ? c : CompareUtil.compareTo(o1.getKey(), o2.getKey());
				}
			});

			alert(urls);
		}
	}

	protected long last_alert = 0;

	protected void alert(StringIntLinkedMap urls) {
		EventPack e = new EventPack();
		e.title = "LONG_ACTIVE_TX";
		e.level = 20;
		StringBuffer sb = new StringBuffer();

		String[] k = urls.keyArray();
		// The message holds up to the first 10 services as "name=count" lines, separated by
		// newlines.
		for (int i = 0; i < 10 && i < k.length; i++) {
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(k[i]).append("=").append(urls.get(k[i]));
		}
		e.message = sb.toString();
		DataPackSender.send(e);
	}

}
