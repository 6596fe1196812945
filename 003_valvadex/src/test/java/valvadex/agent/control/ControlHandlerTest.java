/*
 * Drives the agent's control handler end to end. Each test builds a ParamPack with a command id
 * and a fresh requestId, hands it to ControlHandler.add, and reads the reply back from a loopback
 * server socket that the agent's TCP session connects to. connect runs once before all tests and
 * points the session at that socket. call filters the framed stream for the hidden-pack reply that
 * carries the same request id. Tests that change static agent state (log settings,
 * instrumentation, the heap dump root, the logger directory) restore it in finally blocks, since
 * every test shares one JVM and one session.
 */
package valvadex.agent.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.net.Sender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.trace.ConPool;
import valvadex.agent.trace.SocketTable;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.SID;
import valvadex.io.DataInputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Control requests go in through ControlHandler.add; the replies are read as the collection server
 * reads them, from a local socket the agent's session connects to.
 */
public class ControlHandlerTest {

	private static ServerSocket server;
	private static Socket conn;
	private static DataInputStream in;
	/**
	 * Incremented before each use, so the first request gets 1001; replies are matched by this id,
	 * which must therefore differ between calls.
	 */
	private static long requestId = 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void connect() throws Exception {
		// Port 0 lets the system pick a free port, which is then handed to the configuration; the
		// socket binds to loopback with a backlog of one.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// With this timeout, a session that never connects makes accept throw after 20 s instead
		// of blocking the class forever.
		server.setSoTimeout(20000);
		Configure conf = Configure.getInstance();
		// the first load, so the reload thread keeps the settings below
		conf.reload();
		// Host and port are set after reload and before the session singleton is first created
		// below, so the session dials the test socket.
		conf.valvadex_server_host = new String[] { "127.0.0.1" };
		conf.valvadex_server_port = server.getLocalPort();
		Configure.TCP_SESSION_ALLOWED = true;
		TcpSession.getInstance();
		TcpRequestMgr.getInstance();
		// Blocks until the agent's session connects; every later test reads replies from this one
		// connection.
		conn = server.accept();
		conn.setSoTimeout(20000);
		in = new DataInputStream(conn.getInputStream());
	}

	@AfterClass
	public static void close() throws Exception {
		Configure.TCP_SESSION_ALLOWED = false;
		conn.close();
		server.close();
	}

	private static ParamPack req(int id) {
		ParamPack p = new ParamPack();
		p.id = id;
		p.requestId = ++requestId;
		return p;
	}

	/**
	 * The reply frame (PACK_HIDE) with the request's id; other frames are skipped.
	 */
	private static ParamPack call(ParamPack p) throws Exception {
		ControlHandler.getInstance().add(p);
		while (true) {
			// Each frame is an int length, a kind byte, then that many body bytes; the body is
			// read even for frames that are skipped, so the stream stays aligned on frame
			// boundaries.
			int len = in.readInt();
			byte kind = in.readByte();
			byte[] body = new byte[len];
			in.readFully(body);
			if (kind != Sender.PACK_HIDE)
				continue;
			Pack r = new DataInputX(body).readPack();
			// Other packs sent on the same connection are passed over; the loop ends only on a
			// match or when a read exceeds the 20 s socket timeout.
			if (r instanceof ParamPack && ((ParamPack) r).requestId == p.requestId)
				return (ParamPack) r;
		}
	}

	/**
	 * Linear search over the string form of each element; returns -1 when the text is absent.
	 */
	private static int indexOf(ListValue list, String s) {
		for (int i = 0; i < list.size(); i++) {
			if (s.equals(list.getString(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Registers a context on the calling thread so the handler sees it as an active transaction;
	 * callers must end it with the same txid.
	 */
	private static TraceContext startTx(long txid) {
		TraceContext ctx = new TraceContext(0);
		ctx.txid = txid;
		ctx.thread = Thread.currentThread();
		ctx.service_name = "/control/test";
		ctx.resetStartTime();
		TraceContextManager.start(ctx);
		return ctx;
	}

	@Test
	public void configListsGroupSettingsWithTheirDefaults() throws Exception {
		int keep = ConfLog.log_keep_days;
		ConfLog.log_keep_days = 3;
		try {
			ParamPack r = call(req(4));
			ListValue keys = r.getList("key");
			int i = indexOf(keys, "log_keep_days");
			assertTrue(i >= 0);
			assertTrue(indexOf(keys, "valvadex_server_port") >= 0);
			assertEquals("3", r.getList("value").getString(i));
			// The value list shows the changed 3 while the default list still shows 7; both lists
			// line up with the key list by index.
			assertEquals("7", r.getList("default").getString(i));
			assertEquals(keys.size(), r.getList("default").size());
		} finally {
			ConfLog.log_keep_days = keep;
		}
	}

	@Test
	public void callStackOfAnActiveTransaction() throws Exception {
		startTx(9001);
		try {
			ParamPack p = req(9);
			p.put("thread_id", Thread.currentThread().getId());
			p.put("txid", 9001);
			MapValue m = (MapValue) call(p).get("" + Thread.currentThread().getId());
			// The stack is taken while the test thread is blocked inside call, so the test's own
			// frames appear in it.
			assertTrue(m.getText("callstack").contains("ControlHandlerTest.call"));
		} finally {
			TraceContextManager.end(9001);
		}
	}

	@Test
	public void threadKillWithAWrongKeyIsRefused() throws Exception {
		ParamPack p = req(24);
		p.put("thread_id", Thread.currentThread().getId());
		p.put("skey", "not-the-key");
		p.put("action", "interrupt");
		MapValue m = (MapValue) call(p).get("" + Thread.currentThread().getId());
		// A wrong skey yields status 401, and the interrupt action is not carried out on the
		// thread.
		assertEquals(401, m.getLong("status"));
		assertFalse(Thread.currentThread().isInterrupted());
	}

	@Test
	public void activeTransactionsListedFoundBySessionAndUnknownDetail() throws Exception {
		TraceContext ctx = startTx(2501);
		// The database session id 77 and type let command 46 find this transaction by database
		// session.
		ctx.db_sid = new SID();
		ctx.db_sid.sid = 77;
		ctx.db_type = "postgresql";
		try {
			MapValue m = (MapValue) call(req(25)).get("active");
			int i = indexOf(m.getList("txid"), "2501");
			assertTrue(i >= 0);
			assertEquals("/control/test", m.getList("service").getString(i));

			ParamPack p = req(46);
			p.put("dbtype", "postgresql");
			p.put("sid", 77);
			m = (MapValue) call(p).get("detail");
			assertEquals("[2501]", m.getList("txid").toString());

			p = req(26);
			p.put("txid", 2502);
			// Transaction 2502 was never started, so the detail carries an error text instead of
			// data.
			assertNotNull(((MapValue) call(p).get("detail")).getText("error"));
		} finally {
			TraceContextManager.end(2501);
		}
	}

	@Test
	public void heapDumpIsWrittenAndListed() throws Exception {
		String root = ConfLog.heapdump_root;
		// Heap dumps go into the temporary folder; heapdump_enabled is switched on here and off
		// again in finally.
		ConfLog.heapdump_root = tmp.getRoot().getPath();
		Configure.getInstance().heapdump_enabled = true;
		try {
			ParamPack p = req(38);
			p.put("cmd", "dump");
			p.put("live", new BooleanValue(true));
			ParamPack r = call(p);
			String file = r.getText("file");
			assertTrue(new File(tmp.getRoot(), file).length() > 0);

			p = req(38);
			p.put("cmd", "list");
			// The list command maps each file name to its size, which must equal the size the dump
			// command reported.
			assertEquals(r.getLong("size"), ((MapValue) call(p).get("files")).getLong(file));
		} finally {
			ConfLog.heapdump_root = root;
			Configure.getInstance().heapdump_enabled = false;
		}
	}

	@Test
	public void loadedClassListIsFiltered() throws Exception {
		final Class[] loaded = { String.class, ArrayList.class, int[].class };
		// The proxy answers only getAllLoadedClasses, with the three classes above; every other
		// Instrumentation method returns null.
		Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Instrumentation.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getAllLoadedClasses") ? loaded : null;
					}
				});
		Instrumentation old = JavaAgent.instrumentation;
		JavaAgent.instrumentation = inst;
		try {
			ParamPack p = req(11);
			p.put("filter", "Array");
			MapValue m = (MapValue) call(p).get("classlist");
			// Only java.util.ArrayList contains "Array": String does not, and int[] has the name
			// "[I".
			assertEquals("[java.util.ArrayList]", m.getList("name").toString());
			// ArrayList comes from the bootstrap loader, which the reply names "bootstrap".
			assertEquals("bootstrap", m.getList("loader").getString(0));
		} finally {
			JavaAgent.instrumentation = old;
		}
	}

	@Test
	public void environmentHasTheJvmProperties() throws Exception {
		MapValue m = (MapValue) call(req(12)).get("env");
		assertEquals(System.getProperty("java.version"), m.getText("java.version"));
	}

	@Test
	public void agentHomeJarsAreListed() throws Exception {
		ParamPack r = call(req(18));
		assertNotNull(r.getList("files"));
		assertTrue(r.getBoolean("ok"));
	}

	@Test
	public void agentLogFilesAreListedAndNoneWithoutTheirDirectory() throws Exception {
		MapValue files = (MapValue) call(req(22)).get("files");
		// The default log directory already holds at least one file.
		assertTrue(files.size() > 0);

		File dir = tmp.newFolder("logs");
		// Logging is pointed at a fresh folder, which is then deleted with its files, so the
		// listing has no directory to read; finally points logging back at the configured root.
		Logger.update(dir.getPath(), ConfLog.log_name);
		try {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
			assertEquals(0, ((MapValue) call(req(22)).get("files")).size());
		} finally {
			Logger.update(ConfLog.log_root, ConfLog.log_name);
		}
	}

	@Test
	public void socketStackIsKeptOnceOrdered() throws Exception {
		byte[] ip = { 10, 0, 0, 15 };
		// The address is added once before the set command and once after it, so only the second
		// add happens while the address is marked.
		SocketTable.add(ip, 5515, 0, 0L);
		ParamPack p = req(15);
		p.put("cmd", "set");
		p.put("sockets", new ListValue().add("10.0.0.15:5515"));
		call(p);
		SocketTable.add(ip, 5515, 0, 0L);

		MapValue m = (MapValue) call(req(15)).get("order");
		int i = indexOf(m.getList("address"), "10.0.0.15:5515");
		assertEquals("true", m.getList("order").getString(i));
		// the agent's own frames (this test's too) are left out of the kept stack
		assertTrue(m.getList("stack").getString(i).contains("\tat "));
	}

	@Test
	public void urlNormalizationRejectsAnUnknownType() throws Exception {
		ParamPack p = req(44);
		p.put("type", "ftp");
		// An unknown normalization type gets an error text that names the type.
		assertEquals("not supported type: ftp", call(p).getText("error"));
	}

	@Test
	public void collectionsAnswer() throws Exception {
		assertNotNull(call(req(105)).get("result"));
	}

	/** A registered pool whose class the agent cannot call into. */
	static class HiddenPool {
		/**
		 * The method is public but its class is package-private, so a reflective call from outside
		 * this package fails with IllegalAccessException, whose class name the test expects at the
		 * start of the value.
		 */
		public int getHiddenCount() {
			return 3;
		}
	}

	@Test
	public void dataSourcesKeepOneRowAMethodWhenAPoolMethodCannotBeCalled() throws Exception {
		HiddenPool pool = new HiddenPool();
		ConPool.add("test.HiddenPool", pool);
		MapValue r = (MapValue) call(req(301)).get("result");
		ListValue key = r.getList("key");
		ListValue value = r.getList("value");
		// Even when a pool method cannot be called, the key and value lists stay the same length,
		// with one row per method.
		assertEquals(key.size(), value.size());
		int i = indexOf(key, "getHiddenCount");
		assertEquals("test.HiddenPool", r.getList("context").getString(i));
		assertTrue(value.getString(i), value.getString(i).startsWith(IllegalAccessException.class.getName()));
		assertEquals(3, pool.getHiddenCount());
	}

	@Test
	public void methodStatisticsAnswer() throws Exception {
		assertNotNull(((MapValue) call(req(302)).get("result")).getList("name"));
	}

	@Test
	public void blockingDetectionAnswers() throws Exception {
		assertNotNull(((MapValue) call(req(303)).get("result")).getList("url"));
	}

	@Test
	public void topologyAnswers() throws Exception {
		ParamPack p = req(27);
		// Only the request id of the topology reply is checked.
		assertEquals(p.requestId, call(p).requestId);
	}
}
