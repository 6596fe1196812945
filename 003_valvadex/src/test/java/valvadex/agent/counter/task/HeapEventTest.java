/*
 * Connects the agent's session to a test server socket, then calls ResProcHeap three times with
 * heap_event thresholds changed between calls. A TagCountPack marker is sent after the second
 * call. The stream is read to check that no HIGH_HEAP_MEM_USAGE event comes before the marker and
 * that one comes after it, once the duration no longer holds it back. close reloads the
 * configuration so the changed settings do not stay in place.
 */
package valvadex.agent.counter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpSession;
import valvadex.io.DataInputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.TagCountPack;

/**
 * The heap event as the collection server sees it: the agent's session connects to a server
 * socket of the test.
 */
public class HeapEventTest {
	static ServerSocket server;

	@BeforeClass
	public static void connect() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		Configure conf = Configure.getInstance();
		conf.reload();
		conf.valvadex_server_host = new String[] { "127.0.0.1" };
		conf.valvadex_server_port = server.getLocalPort();
		Configure.TCP_SESSION_ALLOWED = true;
		TcpSession.getInstance();
	}

	@AfterClass
	public static void close() throws IOException {
		Configure.TCP_SESSION_ALLOWED = false;
		server.close();
		Configure.getInstance().reload();
	}

	private static boolean isHeapEvent(Pack p) {
		return p instanceof EventPack && "HIGH_HEAP_MEM_USAGE".equals(((EventPack) p).title);
	}

	@Test
	public void heapUsePastItsPercentForItsDurationRaisesTheEvent() throws IOException {
		Socket socket = server.accept();
		try {
			socket.setSoTimeout(10000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			Configure conf = Configure.getInstance();
			conf.heap_event_enabled = true;
			ResProcHeap task = new ResProcHeap();

			// No heap can be over 101 percent, so the first call sees the heap below the limit.
			conf.heap_event_percent = 101;
			task.process(new CounterPack1());
			// over the percent, but not yet for heap_event_duration
			conf.heap_event_percent = 0;
			conf.heap_event_duration = 60000;
			task.process(new CounterPack1());
			TagCountPack marker = new TagCountPack();
			marker.category = "heap_event_marker";
			// The marker separates the packs sent by the first two calls from those that follow.
			DataPackSender.send(marker);
			// A duration of 0 lets the third call raise the event at once.
			conf.heap_event_duration = 0;
			task.process(new CounterPack1());

			Pack p;
			do {
				p = read(in);
				assertFalse(isHeapEvent(p));
			} while (!(p instanceof TagCountPack && "heap_event_marker".equals(((TagCountPack) p).category)));
			do {
				p = read(in);
			} while (isHeapEvent(p) == false);
			assertEquals("heap_use", ((EventPack) p).attr.getText("metricName"));
			assertTrue(p instanceof EventPack && ((EventPack) p).time > 0);
		} finally {
			socket.close();
		}
	}

	/** The next frame (int length, byte kind, body) as a pack. */
	private static Pack read(DataInputStream in) throws IOException {
		// The kind byte is read and discarded, since this test only looks at the pack.
		byte[] b = new byte[in.readInt()];
		in.readByte();
		in.readFully(b);
		return new DataInputX(b).readPack();
	}
}
