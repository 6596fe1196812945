/*
 * Collects profile packs from a bounded queue into one byte buffer and ships each batch as a
 * ZipPack through TcpRequestMgr.addProfile. Producers call add or addWait, and the daemon worker
 * appends each taken pack, sending when the buffer reaches trace_zip_max_buffer_size or its packs
 * span trace_zip_max_wait_time. A timed-out wait sends whatever is pending, and flush lets another
 * thread force a send. Because append, sendAndClear and flush share buffer, packCount and
 * first_time, the first two are synchronized.
 */
package valvadex.agent.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.net.Sender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ZipPack;
import valvadex.util.AnsiPrint;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipProfileThread extends Thread {

	private static ZipProfileThread instance;

	public static final synchronized ZipProfileThread getInstance() {
		if (instance == null) {
			instance = new ZipProfileThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<AbstractPack> queue = new RequestQueue<AbstractPack>(ConfTrace.trace_zip_queue_size);

	private ZipProfileThread() {
		ConfObserver.add("ZipProfileThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_zip_queue_size);
			}
		});
	}

	/**
	 * When the queue refuses the pack, it is sent unbatched via DataPackSender and counted in
	 * no_zip_sent.
	 */
	public void add(AbstractPack m) {
		boolean ok = queue.put(m);
		if (!ok) {
			DataPackSender.send(m);
			no_zip_sent++;
		}
	}

	/**
	 * Loops with waitTimeForFull ms sleeps until queued; a non-positive wait leaves a refused pack
	 * unqueued and unsent.
	 */
	public void addWait(AbstractPack m, long waitTimeForFull) {
		boolean ok = queue.put(m);
		if (!ok) {
			if (waitTimeForFull > 0) {
				while (!queue.put(m))
					ThreadUtil.sleep(waitTimeForFull);
			}
		}
	}

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	int packCount = 0;
	/**
	 * Timestamp of the batch's first pack; 0 means nothing is buffered.
	 */
	long first_time;

	public void run() {
		while (true) {
			// Null means no pack within trace_zip_max_wait_time, so the worker sends the pending
			// batch.
			AbstractPack log = queue.get(ConfTrace.trace_zip_max_wait_time);
			try {
				if (log != null) {
					append(log);
				} else {
					sendAndClear();
				}
			} catch (Throwable th) {
			}
		}
	}

	private synchronized void append(AbstractPack m) throws IOException {
		byte b[] = DataOutputX.toBytes(m);
		// Oversized packs are dropped from batching and only logged when log_overflow_enabled is
		// set.
		if (b.length >= conf.net_send_max_bytes) {
			// oversized pack
			if (conf.log_overflow_enabled) {
				Sender.log(m, b.length);
			}
			return;
		}
		buffer.write(b);
		packCount++;
		// A first pack can only trigger a send by size; e.g. first_time 5000 and wait 3000 mean a
		// later pack timed 8000 triggers one.
		if (first_time == 0) {
			first_time = m.time;
			if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size) {
				sendAndClear();
			}
		} else {
			if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size
					|| m.time - first_time >= ConfTrace.trace_zip_max_wait_time) {
				sendAndClear();
			}
		}
	}

	SecurityMaster secuMaster = SecurityMaster.getInstance();
	Configure conf = Configure.getInstance();

	long last_log;
	long zip_sent = 0;
	long no_zip_sent = 0;

	private synchronized void sendAndClear() {
		// Nothing is sent for an empty buffer, so idle timeouts are free.
		if (buffer.size() == 0) {
			return;
		}
		ZipPack p = new ZipPack();
		p.time = DateUtil.currentTime();
		p.recordCount = packCount;
		p.records = buffer.toByteArray();
		// Compression runs before logging so the log shows the sent length.
		doZip(p);

		if (ConfTrace.debug_trace_zip_enabled) {
			// With no interval each send is logged inline; otherwise log() runs at most once per
			// interval and zip_sent counts sends in between.
			if (ConfTrace.debug_trace_zip_interval <= 0)
				Logger.println("PROFILE " + AnsiPrint.green(" status=" + p.status + " records=" + p.recordCount + " | "
						+ buffer.size() + "=>" + p.records.length + " queue=" + queue.size()));
			else {
				zip_sent++;
				long now = System.currentTimeMillis();
				if (now > last_log + ConfTrace.debug_trace_zip_interval) {
					last_log = now;
					log(p);
					zip_sent = 0;
				}
			}
		}

		p.pcode = secuMaster.PCODE;
		p.oid = secuMaster.OID;
		p.okind = conf.OKIND;
		p.onode = conf.ONODE;
		TcpRequestMgr.getInstance().addProfile(0, false, p);
		// Clearing the buffer, time and count together begins a new batch.
		buffer.reset();
		first_time = 0;
		packCount = 0;
	}

	private void log(ZipPack p) {
		StringBuilder sb = new StringBuilder();
		sb.append("PROFILE ");
		// ANSI escape for green text, reset at the end by ESC[0m.
		sb.append((char) 27 + "[32m");
		sb.append("zip_sent=").append(zip_sent);
		sb.append(" records=").append(p.recordCount);
		// The buffer still holds the uncompressed batch here, giving raw size then sent size.
		sb.append(" | ").append(buffer.size()).append("=>").append(p.records.length);
		sb.append(" queue=").append(queue.size());
		if (no_zip_sent > 0)
			sb.append(" no_zip_sent=").append(no_zip_sent);
		sb.append((char) 27 + "[0m");
		Logger.println(sb.toString());
	}

	private void doZip(ZipPack p) {
		if (p.status != 0)
			return;
		if (p.records.length < ConfTrace.trace_zip_min_size)
			return;

		// Only batches of at least trace_zip_min_size are compressed and marked status 1.
		p.status = 1;
		p.records = CompressUtil.doZip(p.records);
	}

	/**
	 * Polls every 10 ms until the queue is empty, then sends the remaining buffer from the calling
	 * thread. An item the worker is still appending goes out with the worker's next send.
	 */
	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}

}
