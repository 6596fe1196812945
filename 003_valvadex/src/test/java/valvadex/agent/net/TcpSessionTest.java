/*
 * Tests the agent's TCP session against a loopback server socket. startSession points the
 * configuration at that socket and creates the session once for the class. Each test calls accept,
 * which closes the previous connection, waits for the session's next one, and checks that its
 * first frame is a HELLO. read decodes one frame and keeps its kind byte in a field, so tests can
 * check the kind as well as the pack.
 */
package valvadex.agent.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

/**
 * The session against a server socket of the test: each test takes the next connection the
 * session makes, and closing it makes the session connect again.
 */
public class TcpSessionTest {
	static ServerSocket server;

	/**
	 * Per-test connection state; kind holds the kind byte of the frame read last.
	 */
	Socket socket;
	DataInputStream in;
	byte kind;

	@BeforeClass
	public static void startSession() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		Configure conf = Configure.getInstance();
		// the first load now, so that no later one puts the defaults back
		conf.reload();
		conf.valvadex_server_host = new String[] { "127.0.0.1" };
		conf.valvadex_server_port = server.getLocalPort();
		// A short retry interval lets the session reconnect quickly each time a test closes the
		// previous connection.
		TcpSession.RETRY_INTERVAL = 50;
		Configure.TCP_SESSION_ALLOWED = true;
		TcpSession.getInstance();
	}

	@AfterClass
	public static void stopServer() throws IOException {
		Configure.TCP_SESSION_ALLOWED = false;
		server.close();
	}

	@After
	public void closeConnection() throws IOException {
		if (socket != null)
			socket.close();
	}

	/** Accepts the session's next connection and reads its hello. */
	private ParamPack accept() throws IOException {
		// Closing the current connection makes the session connect again, and that new connection
		// is the one accepted below.
		closeConnection();
		socket = server.accept();
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		Pack hello = read();
		assertEquals(Sender.HELLO, kind);
		return (ParamPack) hello;
	}

	private Pack read() throws IOException {
		byte[] b = new byte[in.readInt()];
		kind = in.readByte();
		in.readFully(b);
		return new DataInputX(b).readPack();
	}

	@Test
	public void packSentArrivesWholeWithTheAgentsIdentity() throws IOException {
		ParamPack hello = accept();
		TagCountPack p = new TagCountPack();
		p.category = "net_test";
		// 3000 fields make a large pack, which must arrive whole with the same bytes it had when
		// it was sent.
		for (int i = 0; i < 3000; i++) {
			p.put("field" + i, i);
		}
		DataPackSender.send(p);

		Pack got;
		do {
			got = read();
		} while (!(got instanceof TagCountPack && "net_test".equals(((TagCountPack) got).category)));
		// Plain data packs arrive with kind PACK, while control replies come as PACK_HIDE.
		assertEquals(Sender.PACK, kind);
		// The oid is filled with the agent's OID, the same one the hello carried.
		assertEquals(SecurityMaster.getInstance().OID, ((TagCountPack) got).oid);
		assertEquals(hello.oid, ((TagCountPack) got).oid);
		assertArrayEquals(DataOutputX.toBytes(p), DataOutputX.toBytes(got));
	}

	@Test
	public void controlRequestIsHandedOnAndAnswered() throws IOException {
		accept();
		ParamPack req = new ParamPack();
		req.id = 13;
		req.requestId = 4242;
		byte[] b = DataOutputX.toBytes(req);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// The request is written in the same frame format the test reads: length, kind, body.
		out.writeInt(b.length);
		out.writeByte(Sender.PACK);
		out.write(b);
		out.flush();

		Pack got;
		do {
			got = read();
		} while (!(got instanceof ParamPack && ((ParamPack) got).requestId == 4242));
		ParamPack reply = (ParamPack) got;
		assertEquals(Sender.PACK_HIDE, kind);
		assertTrue(reply.response);
		assertEquals(13, reply.id);
		// Command 13's reply carries a gc map whose after-t value is positive.
		assertTrue(((MapValue) reply.get("gc")).getLong("after-t") > 0);
	}

	@Test
	public void sessionConnectsAgainAfterTheServerClosesAndSendsThere() throws IOException {
		ParamPack first = accept();
		// The second accept closes the first connection, so both hellos come from one session and
		// must carry the same oid and oname.
		ParamPack second = accept();
		assertEquals(first.oid, second.oid);
		assertEquals(first.getText("oname"), second.getText("oname"));

		TagCountPack p = new TagCountPack();
		p.category = "after_reconnect";
		DataPackSender.send(p);
		Pack got;
		do {
			got = read();
		} while (!(got instanceof TagCountPack && "after_reconnect".equals(((TagCountPack) got).category)));
	}
}
