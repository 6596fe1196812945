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
		String content = lineBuffer.append(x);
		// Content of length one or less, such as a lone newline, is not sent.
		if (content != null && content.length() > 1) {
			LineLog log = new LineLog();
			log.category = category;
			log.content = content;
			// Tags come from the printing thread's trace context, which is why this happens here
			// and not in the sender thread.
			if (ConfLogSink.logsink_trace_enabled) {
				addTxTag(log);
			}
			sender.add(log);
		}
	}

	@Override
	public void println() {
		origin.println();
		if (!enabled)
			return;

		String content = lineBuffer.appendLine("");
		if (content != null && content.length() > 1) {
			LineLog log = new LineLog();
			log.category = category;
			log.content = content;
			if (ConfLogSink.logsink_trace_enabled) {
				addTxTag(log);
			}
			sender.add(log);
		}
	}

	@Override
	public void println(String x) {
		origin.println(x);
		if (!enabled)
			return;

		String content = lineBuffer.appendLine(x);
		if (content != null && content.length() > 1) {
			LineLog log = new LineLog();
			log.category = category;
			log.content = content;
			if (ConfLogSink.logsink_trace_enabled) {
				addTxTag(log);
			}
			sender.add(log);
		}
	}

	@Override
	public void println(Object x) {
		origin.println(x);
		if (!enabled)
			return;

		String content = lineBuffer.appendLine(String.valueOf(x));
		if (content != null && content.length() > 1) {
			LineLog log = new LineLog();
			log.category = category;
			log.content = content;
			if (ConfLogSink.logsink_trace_enabled) {
				addTxTag(log);
			}
			sender.add(log);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Called by the sender thread on idle to push out a partly built entry; no trace tags are
	 * added, since the printing thread is gone.
	 */
	LineLog logflush() {
		String content = lineBuffer.flush();
		if (content != null && content.length() > 1) {
			LineLog log = new LineLog();
			log.category = category;
			log.content = content;
			return log;
		} else {
			return null;
		}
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
