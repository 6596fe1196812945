/*
 * Checks that calls leaving a transaction become profile steps: an HTTP call with host, port,
 * status and normalized URL, a socket connect with its read timeout, and a file open. Each test
 * loads a hooked JDK subclass through Hooked.load, starts a transaction, makes the call, and
 * collects the steps through end. setUp starts a loopback HttpServer on a free port whose handler
 * runs each request as a web transaction of its own. The caller's step can then be matched against
 * the callee's context. tearDown undoes the settings the tests change and detaches the thread's
 * context.
 */
package valvadex.agent.api.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.Configure;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.Hooked;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.trace.SocketInputStreamWrap;
import valvadex.agent.trace.SocketTable;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * The JDK's HttpURLConnection, Socket and FileInputStream are hooked in subclasses (Hooked).
 */
public class OutgoingCallTest {

	/** An HttpURLConnection that hands the work to a real one; getResponseCode comes through getInputStream. */
	public static class Conn extends HttpURLConnection {
		/**
		 * The real connection for the URL, which does all the transfer work. The hook sees calls
		 * to the methods this class declares, while d does the I/O.
		 */
		private final HttpURLConnection d;

		public Conn(URL url) throws IOException {
			super(url);
			d = (HttpURLConnection) url.openConnection();
		}

		public void connect() throws IOException {
			d.connect();
		}

		public InputStream getInputStream() throws IOException {
			return d.getInputStream();
		}

		public OutputStream getOutputStream() throws IOException {
			return d.getOutputStream();
		}

		public String getHeaderField(int n) {
			return d.getHeaderField(n);
		}

		public void setRequestProperty(String key, String value) {
			d.setRequestProperty(key, value);
		}

		public void disconnect() {
			d.disconnect();
		}

		public boolean usingProxy() {
			return false;
		}
	}

	/**
	 * The File constructor is the one fileOpenIsStep reaches by reflection after FileOpenASM
	 * rewrites this class as if it were FileInputStream.
	 */
	public static class In extends FileInputStream {
		public In(File f) throws IOException {
			super(f);
		}
	}

	/**
	 * Overrides only to declare connect and getInputStream in this class, so SocketASM can rewrite
	 * them as if they were Socket's own.
	 */
	public static class Sock extends Socket {
		public void connect(SocketAddress endpoint, int timeout) throws IOException {
			super.connect(endpoint, timeout);
		}

		public InputStream getInputStream() throws IOException {
			return super.getInputStream();
		}
	}

	private HttpServer server;
	/**
	 * Contexts of the transactions the server ran, in arrival order. The handler runs on a server
	 * thread, not the test's, so adds are synchronized on the list.
	 */
	private final List<TraceContext> callees = new ArrayList<TraceContext>();

	@BeforeClass
	public static void loadDefaults() {
		Configure.getInstance().reload();
	}

	@Before
	public void setUp() throws IOException {
		// The callee can only learn the caller's txid, stepId and mtid from the request headers
		// copied below, and this flag is needed for that link.
		ConfMTrace.mtrace_enabled = true;
		// Port 0 picks a free port, which the tests read back through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				HttpStub.Req req = new HttpStub.Req(ex.getRequestURI().getPath());
				// HttpServer may change the case of header names. The case-insensitive map lets
				// the tracer find them by any case.
				req.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				for (String k : ex.getRequestHeaders().keySet()) {
					req.headers.put(k, ex.getRequestHeaders().getFirst(k));
				}
				// Paths under /missing answer 404, which gives the first test its failing call.
				int status = req.uri.startsWith("/missing") ? 404 : 200;
				// The callee's transaction is started and ended before the reply is sent, so it is
				// complete by the time the client reads the status.
				TraceContext ctx = TxTrace.startHttpTx(req, new HttpStub.Res(status));
				TxTrace.endHttpTx(ctx, null);
				synchronized (callees) {
					callees.add(ctx);
				}
				// A length of -1 means the response has no body.
				ex.sendResponseHeaders(status, -1);
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Resets the settings single tests change, so each test starts from the loaded
		// configuration.
		Configure.getInstance().trace_socket_timeout_enabled = false;
		Configure.getInstance().trace_httpc_normalize_prefix = new String[0];
		// Drops any context a failed test left on this thread.
		TraceContextManager.detach();
	}

	@Test
	public void callBecomesStepWithStatusAndTheCalleeLinksToIt() throws Exception {
		// The rewritten Conn stands in for the JDK's HTTP connection class named by the third
		// argument.
		Class<?> conn = Hooked.load(Conn.class, new HttpcASM(), "sun/net/www/protocol/http/HttpURLConnection");
		int port = server.getAddress().getPort();
		// Reading with reset clears counts left from earlier work, so the read after the calls
		// holds only these two.
		MeterHTTPC.getInstance().getBucketReset();
		Configure.getInstance().trace_httpc_normalize_prefix = new String[] { "/items/" };

		TraceContext ctx = TxTrace.startTx("OutgoingCallTest");
		// A fixed mtid with its build check already marked done, so the callee is expected to
		// receive exactly 4711.
		ctx.mtid = 4711;
		ctx.mtid_build_checked = true;
		Step[] all;
		try {
			HttpURLConnection ok = (HttpURLConnection) conn.getConstructor(URL.class)
					.newInstance(new URL("http://127.0.0.1:" + port + "/items/7?q=1"));
			assertEquals(200, ok.getResponseCode());
			HttpURLConnection missing = (HttpURLConnection) conn.getConstructor(URL.class)
					.newInstance(new URL("http://127.0.0.1:" + port + "/missing"));
			assertEquals(404, missing.getResponseCode());
		} finally {
			// Done in finally so the transaction ends even when an assert fails.
			all = end(ctx);
		}

		List<HttpcStepX> steps = httpcSteps(all);
		assertEquals("one step a call, though getInputStream runs more than once", 2, steps.size());
		HttpcStepX first = steps.get(0);
		// URL and host are kept as hashes, so the expectations are hashes of the normalized path
		// and of the host.
		assertEquals(HashUtil.hash("/items/*"), first.url);
		assertEquals(HashUtil.hash("127.0.0.1"), first.host);
		assertEquals(port, first.port);
		assertEquals(200, first.status);
		assertEquals(0L, first.error);
		assertEquals(404, steps.get(1).status);
		// The 404 counts as an error twice: on its step, and in the meter, where the bucket shows
		// count 2 and error 1.
		assertTrue(steps.get(1).error != 0);
		MeterHTTPC.Bucket b = MeterHTTPC.getInstance().getBucketReset();
		assertEquals(2, b.count);
		assertEquals(1, b.error);

		assertEquals(2, callees.size());
		TraceContext callee = callees.get(0);
		// The first callee belongs to the first call: it carries the caller's txid and the stepId
		// of that call's step.
		assertEquals(ctx.txid, callee.mcaller_txid);
		assertEquals(first.stepId, callee.mcaller_stepId);
		assertEquals(4711L, callee.mtid);
		assertEquals(steps.get(1).stepId, callees.get(1).mcaller_stepId);
	}

	@Test
	public void nameFromTheNamingHookIsTheNextCallsOnly() throws Exception {
		Class<?> conn = Hooked.load(Conn.class, new HttpcASM(), "sun/net/www/protocol/http/HttpURLConnection");
		int port = server.getAddress().getPort();
		TraceContext ctx = TxTrace.startTx("OutgoingCallTest");
		Step[] all;
		try {
			// The name set here is expected to replace only the next call's URL; the second call
			// falls back to its own path, /b.
			TraceHttpc.startName("shop.Client", "items", "/items");
			for (String path : new String[] { "/a", "/b" }) {
				HttpURLConnection c = (HttpURLConnection) conn.getConstructor(URL.class)
						.newInstance(new URL("http://127.0.0.1:" + port + path));
				assertEquals(200, c.getResponseCode());
			}
		} finally {
			all = end(ctx);
		}
		List<HttpcStepX> steps = httpcSteps(all);
		assertEquals(HashUtil.hash("shop.Client"), steps.get(0).url);
		assertEquals(HashUtil.hash("/b"), steps.get(1).url);
	}

	@Test
	public void connectIsStepAndReadTimeoutIsRecorded() throws Exception {
		Class<?> sock = Hooked.load(Sock.class, new SocketASM(), "java/net/Socket");
		// Read timeouts are expected to be recorded only with this flag on.
		Configure.getInstance().trace_socket_timeout_enabled = true;
		// Backlog 1 and no accept. The connect completes in the OS backlog, but nothing is ever
		// written, so the read below must time out.
		ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		TraceContext ctx = TxTrace.startTx("OutgoingCallTest");
		Socket s = (Socket) sock.getConstructor().newInstance();
		Step[] all;
		try {
			s.connect(silent.getLocalSocketAddress(), 1000);
			s.setSoTimeout(50);
			InputStream in = s.getInputStream();
			// The hooked getInputStream is expected to hand back the wrapper rather than the
			// socket's own stream.
			assertTrue(in instanceof SocketInputStreamWrap);
			try {
				// Throws SocketTimeoutException after 50 ms. The exception is ignored because the
				// test checks for the SocketReadTimeout message step instead.
				in.read();
			} catch (SocketTimeoutException expected) {
			}
		} finally {
			s.close();
			silent.close();
			all = end(ctx);
		}
		boolean connectStep = false;
		for (Step st : all) {
			// Any SocketStep on the silent server's port counts as the connect step.
			connectStep |= st instanceof SocketStep && ((SocketStep) st).port == silent.getLocalPort();
		}
		assertTrue(connectStep);
		assertNotNull(message(all, "SocketReadTimeout"));
		// The table is keyed by the server's address as bytes plus its port, and is expected to
		// tie the connection to this transaction's txid.
		SocketTable.Info info = SocketTable.get(new byte[] { 127, 0, 0, 1 }, silent.getLocalPort());
		assertNotNull(info);
		assertEquals(ctx.txid, info.txid);
	}

	@Test
	public void fileOpenIsStep() throws Exception {
		Class<?> in = Hooked.load(In.class, new FileOpenASM(), "java/io/FileInputStream");
		// A real temporary file, deleted in finally after the transaction ends.
		File f = File.createTempFile("valvadex", ".txt");
		TraceContext ctx = TxTrace.startTx("OutgoingCallTest");
		Step[] all;
		try {
			((InputStream) in.getConstructor(File.class).newInstance(f)).close();
		} finally {
			all = end(ctx);
			f.delete();
		}
		MessageStep open = message(all, "FileReadOpen");
		assertNotNull(open);
		// The description starts with the file's path and may carry more after it.
		assertTrue(open.desc.startsWith(f.getPath()));
	}

	/** A service transaction's end resets its profile, so the steps are taken before. */
	private static Step[] end(TraceContext ctx) {
		Step[] steps = ctx.profile.getSteps();
		TxTrace.endTx(ctx, null);
		return steps;
	}

	/**
	 * Keeps the HTTP call steps in profile order, so index 0 is the first call made.
	 */
	private static List<HttpcStepX> httpcSteps(Step[] all) {
		List<HttpcStepX> steps = new ArrayList<HttpcStepX>();
		for (Step s : all) {
			if (s instanceof HttpcStepX)
				steps.add((HttpcStepX) s);
		}
		return steps;
	}

	/**
	 * Returns the first MessageStep whose hash matches the text, or null. Messages are compared by
	 * hash, not by string.
	 */
	private static MessageStep message(Step[] all, String text) {
		for (Step st : all) {
			if (st instanceof MessageStep && ((MessageStep) st).hash == HashUtil.hash(text))
				return (MessageStep) st;
		}
		return null;
	}
}
