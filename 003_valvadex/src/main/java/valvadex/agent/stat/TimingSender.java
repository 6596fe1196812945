package valvadex.agent.stat;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * Sends the statistics tables (transactions, SQL, HTTP calls, remote addresses, domains, logins,
 * multi-transaction callers) at every minute boundary and starts them anew; with stat_1m_enabled
 * the packs are the 1-minute variants that say where their minute began. A family that is switched
 * off is cleared instead, so nothing stale is sent when it is switched on again. The transactions
 * reach the tables through addTx when they end.
 */
public class TimingSender extends Thread {
	private static TimingSender instance;

	/**
	 * Synchronized with a null check, so repeated calls start one thread only.
	 */
	public static synchronized void startInstance() {
		if (instance == null) {
			instance = new TimingSender();
			// Daemon, so the sender never keeps the JVM alive.
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
	}

	static final long INTERVAL = 60 * 1000L;

	public void run() {
		// The first boundary is the next whole minute: at 125,000 ms it is 180,000 ms.
		long next = (System.currentTimeMillis() / INTERVAL + 1) * INTERVAL;
		while (true) {
			long now = System.currentTimeMillis();
			if (now < next) {
				// Sleeps at most one second, so a clock change is noticed within a second.
				ThreadUtil.sleep(Math.min(1000L, next - now));
				continue;
			}
			try {
				process(next);
			} catch (Throwable t) {
				// A failing cycle is logged and the loop goes on; the thread never ends.
				Logger.println("A170", 10, t);
			}
			// A clock moved forward by more than an interval sends once, at the latest boundary.
			next = (Math.max(next, System.currentTimeMillis()) / INTERVAL + 1) * INTERVAL;
		}
	}

	/**
	 * One statistics cycle: the packs carry time, the end of the interval.
	 */
	static void process(long time) {
		// Read once, so every family in one cycle sees the same stat_enabled.
		boolean on = ConfStat.stat_enabled;
		if (on) {
			StatTranx.getInstance().send(time);
			StatSql.getInstance().send(time);
			StatHttpc.getInstance().send(time);
		} else {
			StatTranx.getInstance().clear();
			StatSql.getInstance().clear();
			StatHttpc.getInstance().clear();
		}
		// The optional families also need stat_enabled.
		if (on && ConfStat.stat_ip_enabled)
			StatRemoteIp.getInstance().send(time);
		else
			StatRemoteIp.getInstance().clear();

		if (on && ConfStat.stat_domain_enabled)
			StatTranxDomain.getInstance().send(time);
		else
			StatTranxDomain.getInstance().clear();

		if (on && ConfStat.stat_login_enabled)
			StatTranxLogin.getInstance().send(time);
		else
			StatTranxLogin.getInstance().clear();

		if (on && ConfMTrace.stat_mtrace_enabled)
			StatTranxMtCaller.getInstance().send(time);
		else
			StatTranxMtCaller.getInstance().clear();
	}

	/**
	 * Adds an ended transaction to the tables of the families that are on; called by TxTrace with
	 * the transaction's record.
	 */
	public static void addTx(TraceContext ctx, TxRecord tx) {
		if (ConfStat.stat_enabled == false)
			return;
		// Level 20 and above is an error; a warning (10) is counted only in the totals.
		boolean err = tx.errorLevel >= 20;
		TransactionRec r = StatTranx.getInstance().getService(tx.service);
		// null once the table is full
		if (r != null) {
			// Locked per record because addTx runs on every thread that ends a transaction.
			synchronized (r) {
				r.count_total++;
				if (err)
					r.count_error++;
				r.time_sum += tx.elapsed;
				// The cast to long comes before the multiply: 50,000 ms squared is 2.5e9, beyond
				// the int range.
				r.time_sqr_sum += (long) tx.elapsed * tx.elapsed;
				if (tx.elapsed > r.time_max)
					r.time_max = tx.elapsed;
			}
		}
		if (ConfStat.stat_ip_enabled) {
			StatRemoteIp.getInstance().incRemoteIp(tx.ipaddr);
		}
		// A domain of 0 means the transaction has none.
		if (ConfStat.stat_domain_enabled && tx.domain != 0) {
			add(StatTranxDomain.getInstance().getService(tx.domain, tx.service), tx.elapsed, err);
		}
		if (ConfStat.stat_login_enabled && ctx.login != null) {
			int login = HashUtil.hash(ctx.login);
			// The stat row holds only the hash; the login text goes out under that hash.
			DataTextAgent.LOGIN.add(login, ctx.login);
			add(StatTranxLogin.getInstance().getService(login, tx.service), tx.elapsed, err);
		}
		// Only transactions called from another traced tier carry a caller spec or URL.
		if (ConfMTrace.stat_mtrace_enabled && (ctx.mcaller_url != 0 || ctx.mcaller_spec != 0)) {
			StatTranxMtCaller.KEY k = new StatTranxMtCaller.KEY();
			k.caller_pcode = ctx.mcaller_pcode;
			k.caller_okind = ctx.mcaller_okind;
			k.caller_spec = ctx.mcaller_spec;
			k.caller_url = ctx.mcaller_url;
			k.url = tx.service;
			add(StatTranxMtCaller.getInstance().getService(k), tx.elapsed, err);
		}
	}

	private static void add(TimeCount t, int elapsed, boolean err) {
		// Null entries are skipped, as with the transaction table above.
		if (t == null)
			return;
		synchronized (t) {
			t.count++;
			t.time += elapsed;
			if (err)
				t.error++;
		}
	}
}
