/*
 * Collects LogSinkPacks from a bounded queue into one buffer of serialized packs, then sends the
 * batch as a ZipPack. The batch is compressed when it is large enough. A batch is flushed when the
 * buffer reaches logsink_max_buffer_size, or when pack times span logsink_max_wait_time. It is
 * also flushed when the queue stays empty for that wait. append and sendAndClear are synchronized,
 * so flush from another thread can't interleave with the run loop.
 */
package valvadex.logsink.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.AnsiPrint;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipSendProxyThread extends Thread {

	private static ZipSendProxyThread instance;

	public static final synchronized ZipSendProxyThread getInstance() {
		if (instance == null) {
			instance = new ZipSendProxyThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<LogSinkPack> queue = new RequestQueue<LogSinkPack>(ConfLogSink.logsink_queue_size);

	/**
	 * Ignores whether the queue accepted the pack.
	 */
	public void add(LogSinkPack p) {
		queue.put(p);
	}

	/**
	 * A wait of zero or less means one attempt only; otherwise it retries, sleeping between tries,
	 * until the queue takes the pack.
	 */
	public void addWait(LogSinkPack p, long waitTimeForFull) {
		boolean ok = queue.put(p);
		if (!ok) {
			if (waitTimeForFull > 0) {
				while (queue.put(p) == false) {
					ThreadUtil.sleep(waitTimeForFull);
				}
			}
		}
	}

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	int packCount = 0;
	/**
	 * Zero marks an empty batch; otherwise it holds the first pack's time.
	 */
	long first_time;

	public void run() {

		for (;;) {
			LogSinkPack log = queue.get(ConfLogSink.logsink_max_wait_time);
			try {
				if (log != null) {
					this.append(log);
				} else {
					sendAndClear();
				}
			} catch (Throwable e) {
				Logger.println("LogSinkZip", 10, e);
			}
		}
	}

	private synchronized void append(AbstractPack p) throws IOException {
		buffer.write(DataOutputX.toBytes(p));
		packCount++;

		// The first pack of a batch can trigger only the size limit. With first_time 1000 and a
		// wait of 2000, a later pack timed 3000 flushes the batch.
		if (first_time == 0) {
			first_time = p.time;
			if (buffer.size() >= ConfLogSink.logsink_max_buffer_size) {
				sendAndClear();
			}
		} else {
			if (buffer.size() >= ConfLogSink.logsink_max_buffer_size
					|| (p.time - first_time) >= ConfLogSink.logsink_max_wait_time) {
				sendAndClear();
			}
		}
	}

	private synchronized void sendAndClear() {
		if (buffer.size() == 0) {
			return;
		}
		ZipPack p = new ZipPack();
		p.time = DateUtil.currentTime();
		// The count is of records before compression.
		p.recordCount = packCount;
		p.records = buffer.toByteArray();
		// The batch is cleared even when it fails, so a batch that cannot be compressed or sent
		// is dropped (and logged by run) instead of failing again with every pack that follows.
		try {
			doZip(p);
			if (ConfLogSink.debug_logsink_zip_enabled) {
				Logger.println("logsink " + AnsiPrint.green("zip status=" + p.status + " records=" + p.recordCount + " | "
						+ buffer.size() + "=>" + p.records.length));
			}
			DataPackSender.sendLogSink(p);
		} finally {
			buffer.reset();
			first_time = 0;
			packCount = 0;
		}
	}

	private void doZip(ZipPack p) {
		if (p.status != 0) {
			return;
		}
		// Records smaller than logsink_zip_min_size go uncompressed with status 0. Otherwise
		// status holds the module's id, 1 for the default.
		if (p.records.length < ConfLogSink.logsink_zip_min_size) {
			return;
		}
		ZipMod z = ZipModLoader.zipImpl;
		p.status = z.id();
		p.records = z.compress(p.records);
	}

	/**
	 * Waits until run has taken every queued pack, then sends whatever batch is buffered.
	 */
	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}

}
