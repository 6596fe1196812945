/*
 * Batches serialized packs into one buffer and sends the batch as a ZipPack, compressed once it
 * reaches a minimum size. Producers call add or addWait; the daemon worker takes packs and
 * append() serializes them into the buffer, sending when it grows past trace_zip_max_buffer_size
 * or spans trace_zip_max_wait2_time. When no pack arrives within that wait, the worker sends
 * whatever is pending. append, sendAndClear and flush share buffer, packCount and first_time, so
 * the first two are synchronized.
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
import valvadex.lang.slog.SLog;
import valvadex.util.CompressUtil;
import valvadex.util.DateUtil;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

public class ZipPackThread extends Thread {

	private static ZipPackThread instance;

	public static final synchronized ZipPackThread getInstance() {
		if (instance == null) {
			instance = new ZipPackThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	RequestQueue<AbstractPack> queue = new RequestQueue<AbstractPack>(ConfTrace.trace_zip_queue_size);

	private ZipPackThread() {
		ConfObserver.add("ZipPackThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_zip_queue_size);
			}
		});
	}

	/**
	 * If the queue refuses the pack, it skips batching and goes out on its own through
	 * DataPackSender, counted in no_zip_sent.
	 */
	public void add(AbstractPack m) {
		boolean ok = queue.put(m);
		if (!ok) {
			DataPackSender.send(m);
			no_zip_sent++;
		}
	}

	/**
	 * Retries every waitTimeForFull ms until accepted; with a wait of zero or less, a refused pack
	 * is neither queued nor sent.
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
	 * Time of the first pack in the current batch; 0 marks an empty batch.
	 */
	long first_time;

	public void run() {
		while (true) {
			// A null result means no pack arrived in the wait, so the pending batch is sent.
			AbstractPack log = queue.get(ConfTrace.trace_zip_max_wait2_time);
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
		// Packs at or above net_send_max_bytes are never buffered, only optionally logged.
		if (b.length >= conf.net_send_max_bytes) {
			// oversized pack
			if (conf.log_overflow_enabled) {
				Sender.log(m, b.length);
			}
			return;
		}
		buffer.write(b);
		packCount++;
		// The first pack checks size only; the age test needs a later pack, e.g. first_time 10000
		// and wait 2000 trigger a send for a pack timed 12000.
		if (first_time == 0) {
			first_time = m.time;
			if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size) {
				sendAndClear();
			}
		} else {
			if (buffer.size() >= ConfTrace.trace_zip_max_buffer_size
					|| m.time - first_time >= ConfTrace.trace_zip_max_wait2_time) {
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
		// Idle timeouts with nothing buffered send nothing.
		if (buffer.size() == 0) {
			return;
		}
		ZipPack p = new ZipPack();
		p.time = DateUtil.currentTime();
		p.recordCount = packCount;
		p.records = buffer.toByteArray();
		doZip(p);

		// An interval of zero or less logs every send; otherwise at most once per interval, with
		// zip_sent counting sends since the last log.
		if (ConfTrace.debug_trace_zip_enabled) {
			if (ConfTrace.debug_trace_zip_interval <= 0)
				log(p);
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
		TcpRequestMgr.getInstance().add(0, false, p);
		// Resetting all three fields starts a fresh batch for the next append.
		buffer.reset();
		first_time = 0;
		packCount = 0;
	}

	private void log(ZipPack p) {
		SLog sb = new SLog();
		sb.a("title", "ZipPackSend");
		sb.a("zip_sent", zip_sent);
		sb.a("rec-cnt", p.recordCount);
		// Logged before the reset, so this is the uncompressed batch size beside the record
		// length.
		sb.a("buffer", buffer.size());
		sb.a("rec-len", p.records.length);
		sb.a("status", p.status);
		sb.a("queue", queue.size());
		if (no_zip_sent > 0)
			sb.a("no_zip_sent", no_zip_sent);
		Logger.println(sb.green());
	}

	private void doZip(ZipPack p) {
		if (p.status != 0)
			return;
		if (p.records.length < ConfTrace.trace_zip_min_size)
			return;

		// Status 1 marks compressed records; batches under trace_zip_min_size go raw with status
		// 0.
		p.status = 1;
		p.records = CompressUtil.doZip(p.records);
	}

	/**
	 * Waits only until the worker has taken everything from the queue. An item the worker is still
	 * appending goes out with the worker's next send.
	 */
	public void flush() {
		while (queue.size() > 0) {
			ThreadUtil.sleep(10);
		}
		sendAndClear();
	}
}
