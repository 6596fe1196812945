/*
 * Prints two lines through a ProxyStream, each under its own attached trace context, and records
 * what the stream hands to its IStdSender. The first line is sent only when the second one begins.
 * The second is sent only by logflush, after the context has been detached, yet each line keeps
 * the txid of the context it was printed under.
 */
package valvadex.logsink.std;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;

/** A line is sent when the next one begins, or on idle; either way with its own transaction. */
public class ProxyStreamTest {
	@After
	public void tearDown() {
		TraceContextManager.detach();
		ConfLogSink.logsink_trace_enabled = false;
	}

	@Test
	public void eachLineKeepsTheTransactionThatPrintedIt() {
		final List<String> sent = new ArrayList<String>();
		ProxyStream out = new ProxyStream("AppStdOut", new PrintStream(new ByteArrayOutputStream()), new IStdSender() {
			public void add(LineLog log) {
				sent.add(log.fields.getText("@txid") + " " + log.content.trim());
			}
		});
		ConfLogSink.logsink_trace_enabled = true;
		println(out, 1, "first");
		println(out, 2, "second");
		TraceContextManager.detach();
		// The sender received only the first line; logflush returns the pending second line, and
		// the test adds it to the list itself.
		sent.add(out.logflush().fields.getText("@txid") + " flushed");
		assertEquals("[1 first, 2 flushed]", sent.toString());
	}

	private static void println(ProxyStream out, long txid, String line) {
		TraceContext ctx = new TraceContext(0);
		ctx.txid = txid;
		TraceContextManager.attach(ctx);
		out.println(line);
	}
}
