package valvadex.agent.data;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ProfileStepPack;
import valvadex.lang.step.Step;
import valvadex.util.RequestQueue;

/**
 * Ships the step chunks that the large and split collectors cut from transactions still running,
 * as ProfileStepPacks (txid and chunk number), by the same rules as the profiles themselves. A
 * chunk that finds the queue full is lost.
 */
public class ProfileStepThread extends Thread {

	private static ProfileStepThread instance;

	public static final synchronized ProfileStepThread getInstance() {
		if (instance == null) {
			instance = new ProfileStepThread();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Sized from trace_txsplit_queue_size and resized by the observer below when the setting
	 * changes.
	 */
	RequestQueue<Chunk> queue = new RequestQueue<Chunk>(ConfTrace.trace_txsplit_queue_size);

	private ProfileStepThread() {
		ConfObserver.add("ProfileStepThread", new Runnable() {
			public void run() {
				queue.setCapacity(ConfTrace.trace_txsplit_queue_size);
			}
		});
	}

	/**
	 * Only the reference to steps is queued and they are serialized later on this thread, so the
	 * array must not change after the call.
	 */
	public void add(long time, long txid, int splitIndex, Step[] steps) {
		Chunk c = new Chunk();
		c.time = time;
		c.txid = txid;
		c.splitIndex = splitIndex;
		c.steps = steps;
		queue.put(c);
	}

	public void run() {
		while (true) {
			// Any failure loses this one chunk; the loop keeps running.
			try {
				Chunk c = queue.get();
				// Tested when sending, not when queueing: chunks already queued are dropped once
				// sending is turned off.
				if (ConfTrace.trace_send_enabled == false)
					continue;
				ProfileStepPack p = new ProfileStepPack();
				p.time = c.time;
				p.txid = c.txid;
				p.splitIndex = c.splitIndex;
				p.steps = Step.toBytes(c.steps);
				if (ConfTrace.trace_zip_enabled) {
					// Stamped here as send would do, since the batch path skips send.
					DataPackSender.stamp(p);
					ZipProfileThread.getInstance().add(p);
				} else {
					DataPackSender.send(p);
				}
			} catch (Throwable t) {
			}
		}
	}

	static class Chunk {
		long time;
		long txid;
		int splitIndex;
		Step[] steps;
	}
}
