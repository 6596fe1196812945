/*
 * Loads H2's classes through a child loader that passes each org.h2 class through
 * AgentTransformer, with connection open and close hook patterns set first. SQL run through the
 * instrumented driver then lands as steps in the current TraceContext. One in-memory database and
 * one connection, created once for the class, hold an item table with two rows. Each test opens
 * its own transaction with TxTrace.startTx, runs statements, inspects the profile steps and
 * context fields, and ends the transaction. tearDown turns off the parameter and leak switches and
 * detaches the context.
 */
package valvadex.agent.trace.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.ActiveDBTxForSID;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * H2's classes, hooked by AgentTransformer in a loader of their own, run in a transaction.
 */
public class TraceSQLTest {
	/**
	 * Its hash is what step.dbc is expected to hold; the options added when the data source is set
	 * up are not part of it.
	 */
	private static final String URL = "jdbc:h2:mem:sqltest";
	private static DataSource ds;
	private static Connection con;

	@BeforeClass
	public static void hookH2() throws Exception {
		Configure.getInstance().reload();
		ConfHook.hook_connection_open_patterns = "org.h2.jdbcx.JdbcDataSource.getConnection";
		ConfHook.hook_connection_close_patterns = "org.h2.jdbc.JdbcConnection.close";
		// The patterns must be in place before this reload and before any H2 class loads, or the
		// H2 classes would be defined without the hooks.
		AgentTransformer.getInstance().reload();
		ClassLoader h2 = new ClassLoader(TraceSQLTest.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Non-H2 classes come from the parent, so the test and H2 share java.sql,
				// javax.sql and the agent's classes.
				if (name.startsWith("org.h2.") == false)
					return super.loadClass(name, resolve);
				// Locking per name and checking findLoadedClass first keeps a class from being
				// defined twice, which would raise LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c == null) {
						String slash = name.replace('.', '/');
						// The bytes come from the parent's classpath, but the class is defined
						// here, so the parent's own copy is never used for org.h2 names.
						InputStream in = getParent().getResourceAsStream(slash + ".class");
						try {
							byte[] b = FileUtil.readAll(in);
							// The name is passed in slash form; a null result keeps the original
							// bytes.
							byte[] t = AgentTransformer.getInstance().transform(this, slash, null, null, b);
							if (t != null)
								b = t;
							c = defineClass(name, b, 0, b.length);
						} catch (Exception e) {
							// Any failure while reading or transforming surfaces as
							// ClassNotFoundException with the cause attached.
							throw new ClassNotFoundException(name, e);
						} finally {
							FileUtil.close(in);
						}
					}
					return c;
				}
			}
		};
		Class<?> c = h2.loadClass("org.h2.jdbcx.JdbcDataSource");
		// The cast works because DataSource comes from the parent loader that both sides share.
		ds = (DataSource) c.newInstance();
		// With H2's DB_CLOSE_DELAY=-1, the in-memory database stays open even when every
		// connection is closed, as happens in the leak test.
		c.getMethod("setURL", String.class).invoke(ds, URL + ";DB_CLOSE_DELAY=-1");
		con = ds.getConnection();
		con.createStatement().executeUpdate("create table item(id int, name varchar(20))");
		con.createStatement().executeUpdate("insert into item values (1, 'pen'), (2, 'ink')");
	}

	@AfterClass
	public static void unhook() throws Exception {
		con.close();
		// The patterns are cleared and the transformer reloaded so classes transformed after this
		// class are not hooked.
		ConfHook.hook_connection_open_patterns = "";
		ConfHook.hook_connection_close_patterns = "";
		AgentTransformer.getInstance().reload();
	}

	@After
	public void tearDown() {
		ConfTrace.trace_sql_param_enabled = false;
		Configure.getInstance().trace_dbc_leak_enabled = false;
		// Detaching the context keeps a transaction a test left open from being seen by the next
		// test.
		TraceContextManager.detach();
	}

	@Test
	public void statementIsAStepWithoutItsLiteralsOnItsConnection() throws Exception {
		// With parameter capture on, the literals are taken out of the statement text and kept as
		// the step's parameters.
		ConfTrace.trace_sql_param_enabled = true;
		TraceContext ctx = TxTrace.startTx("TraceSQLTest");
		Statement st = con.createStatement();
		assertEquals(1, st.executeUpdate("update item set name = 'pen' where id = 1"));
		st.close();

		// The step is found by the hash of the text with each literal replaced by "?".
		SqlStepX step = sqlStep(ctx, "update item set name = ? where id = ?");
		assertEquals(HashUtil.hash(URL), step.dbc);
		assertEquals(0, step.error);
		// The literals come back in order, comma-joined, with string values kept in quotes.
		assertEquals("'pen',1", text(step.p1));
		assertEquals(1, ctx.sql_count);
		// The context's current SQL is cleared once the statement finishes.
		assertNull(ctx.sql);
		TxTrace.endTx(ctx, null);
	}

	@Test
	public void preparedStatementCarriesItsValuesAndItsFetch() throws Exception {
		ConfTrace.trace_sql_param_enabled = true;
		TraceContext ctx = TxTrace.startTx("TraceSQLTest");
		PreparedStatement ps = con.prepareStatement("select name from item where id = ? or name = ?");
		ps.setInt(1, 1);
		ps.setString(2, "ink");
		ResultSet rs = ps.executeQuery();
		// Draining every row lets the fetch step count both matches, id 1 ("pen") and name "ink".
		while (rs.next()) {
		}
		rs.close();
		ps.close();

		SqlStepX step = sqlStep(ctx, "select name from item where id = ? or name = ?");
		// Bound values are kept in p2, with the same quoting as in-line literals.
		assertEquals("1,'ink'", text(step.p2));
		ResultSetStep fetch = null;
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof ResultSetStep)
				fetch = (ResultSetStep) s;
		}
		assertNotNull(fetch);
		// The fetch step refers to its statement through the same hash.
		assertEquals(step.hash, fetch.sqlhash);
		assertEquals(2, fetch.fetch);
		TxTrace.endTx(ctx, null);
	}

	@Test
	public void failingStatementIsAnErrorStep() throws Exception {
		TraceContext ctx = TxTrace.startTx("TraceSQLTest");
		try {
			con.createStatement().executeQuery("select * from missing");
			// fail throws AssertionError, which the SQLException catch does not take, so a query
			// that succeeds fails the test.
			fail();
		} catch (SQLException e) {
		}
		SqlStepX step = sqlStep(ctx, "select * from missing");
		assertTrue(step.error != 0);
		// The current SQL is cleared even when the statement throws.
		assertNull(ctx.sql);
		TxTrace.endTx(ctx, null);
	}

	@Test
	public void connectionLeftOpenAtTheEndIsALeak() throws Exception {
		Configure.getInstance().trace_dbc_leak_enabled = true;
		TraceContext ctx = TxTrace.startTx("TraceSQLTest");
		ds.getConnection().close();
		Connection open = ds.getConnection();
		// One connection was opened and closed, one left open; only the open one is tracked.
		assertEquals(1, ctx.unclosedConnMap.size());
		int dbc = 0;
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof DBCStep)
				dbc++;
		}
		// A DBCStep is expected for each of the two opens.
		assertEquals(2, dbc);
		TxTrace.endTx(ctx, null);
		open.close();
		// Ending the transaction with a connection still open records connection_not_close as the
		// context's error; the connection is closed only afterward.
		assertSame(VALVADEX_ERROR.connection_not_close, ctx.error.exception);
	}

	@Test
	public void closedConnectionsSessionIsNoLongerTheTransactions() throws Exception {
		TraceContext ctx = TxTrace.startTx("TraceSQLTest");
		Connection c = ds.getConnection();
		// H2 has no session query: the session is put as DBSidUtil reads it on other databases
		ctx.db_sid = new SID();
		ctx.db_sid.sid = 4547;
		// Once db_sid is on the context, a lookup by that session number finds an active entry.
		assertNotNull(ActiveDBTxForSID.getActiveTxList("", 4547, 0));
		c.close();
		// Closing the hooked connection removes the entry for that session.
		assertNull(ActiveDBTxForSID.getActiveTxList("", 4547, 0));
		TxTrace.endTx(ctx, null);
	}

	/**
	 * Returns the first SqlStepX whose hash matches the given text, or throws AssertionError
	 * naming the text so the calling test fails.
	 */
	private static SqlStepX sqlStep(TraceContext ctx, String sql) {
		for (Step s : ctx.profile.getSteps()) {
			if (s instanceof SqlStepX && ((SqlStepX) s).hash == HashUtil.hash(sql))
				return (SqlStepX) s;
		}
		throw new AssertionError("no step for " + sql);
	}

	/**
	 * The plain text of parameter bytes (the key's XOR undone).
	 */
	private static String text(byte[] p) {
		// The clone leaves the step's stored array untouched whatever encrypt does to its
		// argument.
		return new String(ParamSecurity.encrypt(p.clone(), new BYTE()));
	}
}
