package valvadex.logsink.std;

import java.io.PrintStream;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineBuffer;
import valvadex.logsink.LineLog;

/**
 * PrintStream that still writes everything to the original stream and also turns the text into log
 * records.
 */
public class ProxyStream extends PrintStream {
	boolean enabled = true;
	private final LineBuffer lineBuffer;
	public final PrintStream origin;
	protected String category;
	protected IStdSender sender;

	public ProxyStream(String category, PrintStream origin, IStdSender sender) {
		// Writes not overridden here pass straight to origin through the parent stream and are
		// never captured.
		super(origin);
		this.origin = origin;
		this.lineBuffer = new LineBuffer();
		this.category = category;
		this.sender = sender;
	}

	@Override
	public void print(String x) {
		// The original stream always gets the output, even when capture is off.
		origin.print(x);
		if (!enabled)
			return;
		take(lineBuffer.append(x));
	}

	@Override
	public void println() {
		origin.println();
		if (!enabled)
			return;

		take(lineBuffer.appendLine(""));
	}

	@Override
	public void println(String x) {
		origin.println(x);
		if (!enabled)
			return;

		take(lineBuffer.appendLine(x));
	}

	@Override
	public void println(Object x) {
		origin.println(x);
		if (!enabled)
			return;

		take(lineBuffer.appendLine(String.valueOf(x)));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The record of the open entry, tagged by the thread that printed its first piece. */
	private LineLog open;

	/**
	 * After each piece: content is the entry the piece closed, if any, and the piece then begins a
	 * new entry (the buffer was empty or it closed one). The tags come from the printing thread's
	 * trace context, which is why this happens here and not in the sender thread. Content of
	 * length one or less, such as a lone newline, is not sent.
	 */
	private synchronized void take(String content) {
		if (content != null && content.length() > 1) {
			LineLog log = open != null ? open : record();
			log.content = content;
			sender.add(log);
		}
		if (content != null || open == null) {
			open = record();
		}
	}

	private LineLog record() {
		LineLog log = new LineLog();
		log.category = category;
		if (ConfLogSink.logsink_trace_enabled) {
			addTxTag(log);
		}
		return log;
	}

	/**
	 * Called by the sender thread on idle to push out a partly built entry, with the tags of the
	 * thread that began it.
	 */
	synchronized LineLog logflush() {
		String content = lineBuffer.flush();
		LineLog log = open != null ? open : record();
		open = null;
		if (content != null && content.length() > 1) {
			log.content = content;
			return log;
		}
		return null;
	}

	protected static void addTxTag(LineLog lineLog) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			// Unlike LogTracer, a txid of zero is still added here, as a string.
			if (ConfLogSink.logsink_trace_txid_enabled) {
				lineLog.fields.put("@txid", Long.toString(ctx.txid));
			}
			if (ConfLogSink.logsink_trace_login_enabled && ctx.login != null) {
				lineLog.fields.put("@login", ctx.login);
			}
			if (ConfLogSink.logsink_trace_httphost_enabled && ctx.http_host != null) {
				lineLog.tags.put("httphost", ctx.http_host);
			}
		}
	}

}
