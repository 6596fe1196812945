/*
 * Entry points for log hooks: each checks its own enable flag, drops null content, builds a
 * LineLog with its configured category and queues it on the shared LogSenderThread. When trace
 * tagging is on, tags are read from the calling thread's trace context before queueing, since the
 * sender thread does not run in that context. send queues an entry as given; logdirect adds trace
 * tags first.
 */
package valvadex.logsink.fw;

import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.logsink.LineLog;

public class LogTracer {
	/**
	 * Loading this class starts the sender thread.
	 */
	static LogSenderThread sender = LogSenderThread.getInstance();

	public static void logcustom(String content) {
		if (!ConfLogSink.logsink_custom_enabled || content == null)
			return;
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_custom;
		lineLog.content = content;
		if (ConfLogSink.logsink_trace_enabled) {
			addTxTag(lineLog);
		}
		sender.add(lineLog);
	}

	public static void logback(Object content) {
		if (!ConfLogSink.logsink_logback_enabled || content == null)
			return;
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_logback;
		lineLog.content = String.valueOf(content);
		if (ConfLogSink.logsink_trace_enabled) {
			addTxTag(lineLog);
		}
		sender.add(lineLog);
	}

	/**
	 * Returns its argument unchanged in every case so it can wrap the caller's value in place.
	 */
	public static StringBuilder log4j(StringBuilder content) {
		if (!ConfLogSink.logsink_log4j_enabled || content == null)
			return content;
		LineLog lineLog = new LineLog();
		lineLog.category = ConfLogSink.logsink_category_log4j;
		lineLog.content = content.toString();
		if (ConfLogSink.logsink_trace_enabled) {
			addTxTag(lineLog);
		}
		sender.add(lineLog);
		return content;
	}

	/**
	 * No trace tags here; a level, when given, becomes the "level" tag.
	 */
	public static void tomcat(String level, Object content) {
		if (!ConfLogSink.logsink_tomcat_enabled)
			return;

		LineLog lineLog = new LineLog();
		lineLog.content = String.valueOf(content);
		// Text of one character or less, such as a lone newline, is dropped.
		if (lineLog.content == null || lineLog.content.length() <= 1)
			return;

		lineLog.category = ConfLogSink.logsink_category_tomcat;
		if (level != null)
			lineLog.tags.put("level", level);
		sender.add(lineLog);
	}

	public static void send(LineLog lineLog) {
		sender.add(lineLog);
	}
	
	
	public static void logdirect(LineLog lineLog) {
		if (ConfLogSink.logsink_trace_enabled) {
			addTxTag(lineLog);
		}
		sender.add(lineLog);
	}

	/**
	 * With no context for this thread nothing is added; txid is added only when nonzero, login and
	 * host only when set; txid and login go to fields, the host to tags.
	 */
	protected static void addTxTag(LineLog lineLog) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			if (ConfLogSink.logsink_trace_txid_enabled && ctx.txid != 0) {
				lineLog.fields.put("@txid", ctx.txid);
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
