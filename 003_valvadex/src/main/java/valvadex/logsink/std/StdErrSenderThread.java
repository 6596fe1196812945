/*
 * Captures System.err by installing a ProxyStream that still writes to the old stream and queues
 * each finished entry on this daemon thread. The loop waits up to logWaitTime for an entry and, on
 * timeout, asks the proxy for its partly built entry, so output without a closing newline still
 * goes out. reset runs at start and on each configuration change.
 */
package valvadex.logsink.std;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.logsink.LineLog;
import valvadex.logsink.SenderUtil;
import valvadex.util.AnsiPrint;
import valvadex.util.RequestQueue;

public class StdErrSenderThread extends Thread implements IStdSender {
	private static StdErrSenderThread instance;

	public static final synchronized StdErrSenderThread getInstance() {
		if (instance == null) {
			instance = new StdErrSenderThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_queue_size);

	/**
	 * 500 while capture is on, 30000 while it is off.
	 */
	long logWaitTime = 500;
	private ProxyStream stderr;

	public void run() {
		ConfObserver.add(this.getClass().getName(), new Runnable() {
			@Override
			public void run() {
				reset(ConfLogSink.logsink_stderr_enabled);
				queue.setCapacity(ConfLogSink.logsink_queue_size);
			}
		});
		reset(ConfLogSink.logsink_stderr_enabled);
		while (true) {
			LineLog log = queue.get(logWaitTime);
			try {
				if (log != null) {
					SenderUtil.send(log);
				} else {
					flush();
				}
			} catch (Throwable e2) {
			}
		}
	}
	/**
	 * Also clears the proxy's open record.
	 */
	private void flush() {
		if (stderr != null) {
			LineLog log = stderr.logflush();
			if (log != null) {
				SenderUtil.send(log);
			}
		}
	}

	private void reset(boolean enabled) {
		if (enabled) {
			this.logWaitTime = 500;
			if (stderr == null) {
				stderr = new ProxyStream(ConfLogSink.logsink_category_stderr, System.err, this);
				// Installed only once and never put back; turning capture off only disables the
				// proxy.
				System.setErr(stderr);
				Logger.println(AnsiPrint.yellow("logsink stderr enabled"));
			}
			stderr.setEnabled(enabled);
		} else {
			this.logWaitTime = 30000;
			if (stderr != null) {
				stderr.setEnabled(enabled);
			}
		}
	}

	/**
	 * Called by the proxy on whichever thread printed.
	 */
	public void add(LineLog log) {
		queue.put(log);
	}

}
