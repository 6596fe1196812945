package valvadex.agent.stat;

import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Turns errors into error hashes, the codes that steps and transaction records carry; the text
 * of each hash goes to the collection server once through DataTextAgent.ERROR.
 */
public class StatError {

	private static StatError instance;

	public static synchronized StatError getInstance() {
		if (instance == null) {
			instance = new StatError();
		}
		return instance;
	}

	/**
	 * Error titles seen so far. Once stat_error_max_count titles are known, a new title is recorded
	 * by its class name alone, so messages with changing parts cannot flood the dictionary.
	 */
	private final IntKeyLinkedMap<String> titles = new IntKeyLinkedMap<String>().setMax(ConfStat.stat_error_max_count + 1);

	private StatError() {
		ConfObserver.add("StatError", new Runnable() {
			public void run() {
				// Same lock as register, so a new limit never lands between a lookup and its put.
				synchronized (titles) {
					titles.setMax(ConfStat.stat_error_max_count + 1);
				}
			}
		});
	}

	/**
	 * Fills the arg's className and txErrorCode, makes it the transaction's error when the
	 * transaction has none yet, and returns the error hash.
	 */
	public int addError(ErrorArg arg) {
		if (arg.className == null) {
			// "unknown" only when neither a class name nor an exception was given.
			arg.className = arg.exception == null ? "unknown" : arg.exception.getClass().getName();
		}
		int hash = register(arg.className, arg.message);
		arg.txErrorCode = hash;
		// The first error wins. Later errors still get their hash but never replace ctx.error.
		if (arg.ctx != null && arg.ctx.error == null) {
			arg.ctx.error = arg;
		}
		return hash;
	}

	public int addHashOnly(Throwable thr, String msg) {
		// thr must not be null.
		return register(thr.getClass().getName(), msg);
	}

	/**
	 * A leaked connection or statement: the message carries the stack of the place that opened
	 * it, so each place gets its own error.
	 */
	public int addJdbcLeak(ErrorArg arg, StackTraceElement[] stack) {
		if (stack != null && stack.length > 0) {
			StringBuilder sb = new StringBuilder();
			if (arg.message != null) {
				sb.append(arg.message);
			}
			// trace_exception_depth caps the lines: a depth of 5 on a 40-frame stack keeps 5.
			int n = Math.min(stack.length, ConfTrace.trace_exception_depth);
			for (int i = 0; i < n; i++) {
				sb.append("\n\tat ").append(stack[i]);
			}
			arg.message = sb.toString();
		}
		return addError(arg);
	}

	private int register(String className, String message) {
		String title = message == null ? className
				: className + ": " + StringUtil.limiting(message, ConfTrace.trace_exception_title_len);
		int hash = HashUtil.hash(title);
		synchronized (titles) {
			// Only new titles count towards the limit; a known title keeps its full text.
			if (titles.get(hash) == null) {
				if (titles.size() >= ConfStat.stat_error_max_count) {
					title = className;
					hash = HashUtil.hash(title);
				}
				titles.put(hash, title);
			}
		}
		// Called for every error, known or new.
		DataTextAgent.ERROR.add(hash, title);
		return hash;
	}
}
