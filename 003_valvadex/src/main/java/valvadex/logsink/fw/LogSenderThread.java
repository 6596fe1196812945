/*
 * Runs one daemon thread that takes LineLog entries from a bounded queue and sends each through
 * SenderUtil, while add, called by LogTracer, puts them in. The queue capacity is re-read on each
 * configuration change, and a failed send is ignored so the loop keeps going.
 */
package valvadex.logsink.fw;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.logsink.LineLog;
import valvadex.logsink.SenderUtil;
import valvadex.logsink.std.IStdSender;
import valvadex.util.RequestQueue;

public class LogSenderThread extends Thread implements IStdSender {

	private static LogSenderThread instance;

	/**
	 * Creates and starts the thread on the first call; synchronized so only one is started.
	 */
	public static final synchronized LogSenderThread getInstance() {
		if (instance == null) {
			instance = new LogSenderThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LineLog> queue = new RequestQueue<LineLog>(ConfLogSink.logsink_queue_size);

	public void run() {
		ConfObserver.add(LogSenderThread.class.getName(), new Runnable() {
			@Override
			public void run() {
				queue.setCapacity(ConfLogSink.logsink_queue_size);
			}
		});
		Logger.yellow("logsink logtracer enabled");
		while (true) {
			LineLog log = queue.get();
			try {
				SenderUtil.send(log);
			} catch (Throwable e2) {
			}
		}
	}

	public void add(LineLog log) {
		queue.put(log);
	}

}
