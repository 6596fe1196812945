/*
 * Feeds two finished transactions, each with one SQL run, into the statistics collectors that
 * TimingSender fills. It checks the per-service, per-statement, per-domain and per-login totals,
 * then checks that one TimingSender.process cycle empties them. Configure is reloaded before the
 * class and after each test, so the stat switches turned on here do not carry over to other tests.
 */
package valvadex.agent.stat;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.TimeCount;
import valvadex.lang.pack.TransactionRec;
import valvadex.lang.service.TxRecord;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class TimingSenderTest {
	/**
	 * Hashes of fixed strings serve as the service key and the domain key throughout.
	 */
	static final int URL = HashUtil.hash("/stat/orders");
	static final int DOMAIN = HashUtil.hash("shop.test");

	@BeforeClass
	public static void loadDefaults() {
		Configure.getInstance().reload();
	}

	@After
	public void restore() {
		Configure.getInstance().reload();
	}

	/** A transaction ending as TxTrace ends it, with one statement run as TxSql records it. */
	private static void endTx(int elapsed, boolean error, int sqlElapsed) {
		TraceContext ctx = new TraceContext(0);
		ctx.txid = KeyGen.next();
		ctx.login = "kim";
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		tx.service = URL;
		tx.elapsed = elapsed;
		// Level 20 marks the transaction as an error; the test expects only the second call to
		// count toward count_error.
		tx.errorLevel = error ? 20 : 0;
		tx.domain = DOMAIN;
		// The SQL time is recorded before addTx, under dbc 9 and sql 7, so getSql(9, 7) finds it;
		// the last argument stays false.
		StatSql.getInstance().addSqlTime(URL, ctx.txid, 9, 7, sqlElapsed, false);
		TimingSender.addTx(ctx, tx);
	}

	@Test
	public void twoTransactionsAndTheirSqlAddUpUntilTheCycleSendsThem() {
		ConfStat.stat_enabled = true;
		ConfStat.stat_domain_enabled = true;
		ConfStat.stat_login_enabled = true;
		// start from empty tables
		TimingSender.process(System.currentTimeMillis());

		endTx(100, false, 20);
		endTx(300, true, 30);

		TransactionRec tx = StatTranx.getInstance().getService(URL);
		assertEquals(2, tx.count_total);
		assertEquals(1, tx.count_error);
		assertEquals(400, tx.time_sum);
		// 100 + 300 = 400 for the sum, and 10000 + 90000 = 100000 for the sum of squares.
		assertEquals(100 * 100 + 300 * 300, tx.time_sqr_sum);
		assertEquals(300, tx.time_max);
		SqlRec sql = StatSql.getInstance().getSql(9, 7);
		assertEquals(2, sql.count_total);
		// 20 + 30 = 50 ms across the two runs, with 30 as the maximum.
		assertEquals(50, sql.time_sum);
		assertEquals(30, sql.time_max);
		TimeCount domain = StatTranxDomain.getInstance().getService(DOMAIN, URL);
		assertEquals(2, domain.count);
		assertEquals(1, domain.error);
		assertEquals(400, domain.time);
		// The login table is keyed by the hash of the login string set on the context, "kim".
		assertEquals(2, StatTranxLogin.getInstance().getService(HashUtil.hash("kim"), URL).count);

		TimingSender.process(System.currentTimeMillis());
		assertEquals(0, StatTranx.getInstance().size());
		assertEquals(0, StatSql.getInstance().size());
		// getService still returns a record for the pair after the cycle, but with count 0.
		assertEquals(0, StatTranxDomain.getInstance().getService(DOMAIN, URL).count);
	}
}
