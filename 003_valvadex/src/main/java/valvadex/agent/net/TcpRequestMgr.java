package valvadex.agent.net;

import java.util.LinkedList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ZipPack;
import valvadex.util.ThreadUtil;

/**
 * The agent's two send queues and the thread that writes them to the session: queue 1
 * (net_send_queue1_size) takes the packs, queue 2 (net_send_queue2_size) the profile batches, and
 * queue 1 goes first. A pack waits in its queue while there is no connection; a full queue drops
 * what comes (counted in sendDropped1/2), unless Configure.NO_DROP_PACK is set or the caller gives
 * a time to wait for room.
 */
public class TcpRequestMgr extends Thread {
	private static TcpRequestMgr instance;

	public static final synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/**
	 * Raised under lock in put and read under lock in logSelf.
	 */
	public long sendDropped1;
	public long sendDropped2;
	private long loggedDropped;

	private final Object lock = new Object();
	private final LinkedList<Entry> que1 = new LinkedList<Entry>();
	private final LinkedList<Entry> que2 = new LinkedList<Entry>();
	// counter packs queued or being written
	private int waitingCounters;

	private Configure conf = Configure.getInstance();

	static class Entry {
		final byte kind;
		final byte[] pack;
		final boolean counter;

		Entry(byte kind, byte[] pack, boolean counter) {
			this.kind = kind;
			this.pack = pack;
			this.counter = counter;
		}
	}

	/**
	 * Queues a pack. waitTimeForFull is how long (ms) to wait for room in a full queue, 0 not at
	 * all; hide sends it as a reply to a control request (Sender.PACK_HIDE).
	 */
	public void add(int waitTimeForFull, boolean hide, AbstractPack p) {
		put(que1, waitTimeForFull, hide, p);
	}

	public void addProfile(int waitTimeForFull, boolean hide, ZipPack p) {
		put(que2, waitTimeForFull, hide, p);
	}

	private void put(LinkedList<Entry> que, int waitTimeForFull, boolean hide, AbstractPack p) {
		// Serialized before any wait, so the size test uses the real byte count and later changes
		// to the pack never reach the wire.
		byte[] b = DataOutputX.toBytes(p);
		// A pack of net_send_max_bytes or more is dropped here and is not counted in
		// sendDropped1/2.
		if (b.length >= conf.net_send_max_bytes) {
			if (conf.log_overflow_enabled) {
				Sender.log(p, b.length);
			}
			return;
		}
		Entry e = new Entry(hide ? Sender.PACK_HIDE : Sender.PACK, b, p instanceof CounterPack1);
		// Deadline for waitTimeForFull: with 0 the first w is at most 0, so a full queue drops at
		// once.
		long end = System.currentTimeMillis() + waitTimeForFull;
		synchronized (lock) {
			// The limit is read again each round, so a changed queue size reaches callers already
			// waiting.
			while (que.size() >= (que == que1 ? conf.net_send_queue1_size : conf.net_send_queue2_size)) {
				// With NO_DROP_PACK the deadline is ignored: the caller waits in 100 ms steps
				// until there is room.
				long w = Configure.NO_DROP_PACK ? 100 : end - System.currentTimeMillis();
				if (w <= 0) {
					if (que == que1)
						sendDropped1++;
					else
						sendDropped2++;
					return;
				}
				try {
					lock.wait(w);
				} catch (InterruptedException ex) {
				}
			}
			que.add(e);
			if (e.counter)
				waitingCounters++;
			// Wakes the send thread and any caller waiting for room.
			lock.notifyAll();
		}
	}

	public int getSizeQue1() {
		synchronized (lock) {
			return que1.size();
		}
	}

	public int getSizeQue2() {
		synchronized (lock) {
			return que2.size();
		}
	}

	/**
	 * Called with each counter pack before it is sent: records in
	 * CounterPack1.TRACE_WAITING_PACK_COUNT how many earlier counter packs are still unsent, and
	 * logs the drops since the last call.
	 */
	public void logSelf(CounterPack1 p) {
		long dropped;
		synchronized (lock) {
			// Taken under the lock so the count matches the queues at that moment.
			CounterPack1.TRACE_WAITING_PACK_COUNT = waitingCounters;
			dropped = sendDropped1 + sendDropped2;
		}
		// Logs only when the total changed since the last call, so a steady state stays quiet.
		if (dropped != loggedDropped) {
			loggedDropped = dropped;
			Logger.println("A236", "send queues full: dropped q1=" + sendDropped1 + " q2=" + sendDropped2
					+ " waiting q1=" + getSizeQue1() + " q2=" + getSizeQue2());
		}
	}

	public void run() {
		TcpSession session = TcpSession.getInstance();
		while (true) {
			Entry e;
			synchronized (lock) {
				while (que1.isEmpty() && que2.isEmpty()) {
					try {
						lock.wait();
					} catch (InterruptedException ex) {
					}
				}
				// que1 strictly first: a profile batch goes only while no pack is waiting.
				e = que1.isEmpty() ? que2.removeFirst() : que1.removeFirst();
				// Wakes a caller in put that waits for room in the queue just shortened.
				lock.notifyAll();
			}
			try {
				// held until a connection takes it: packs are not lost to a reconnect
				while (session.send(e.kind, e.pack) == false) {
					// Up to a second per round, so an entry written into a broken connection is
					// tried again on the next one.
					session.awaitConnected(1000);
				}
			} catch (Throwable t) {
				// An unexpected error loses this entry; it is not queued again.
				Logger.println("A237", 10, t);
			}
			if (e.counter) {
				synchronized (lock) {
					// Lowered only after the write ended, so a counter pack being written still
					// counts as waiting.
					waitingCounters--;
				}
			}
		}
	}
}
