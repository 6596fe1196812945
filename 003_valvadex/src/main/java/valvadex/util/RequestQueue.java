package valvadex.util;

import java.util.LinkedList;

/**
 * A bounded FIFO handed between threads: put never blocks (false when full), get waits.
 */
public class RequestQueue<V> {
	private final LinkedList<V> queue = new LinkedList<V>();
	private int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * A smaller capacity drops nothing already queued; puts are refused until size falls below it.
	 */
	public synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public synchronized boolean put(V v) {
		// A capacity of 0 or less rejects every put.
		if (queue.size() >= capacity)
			return false;
		queue.add(v);
		// Wakes every waiting get. One that finds the queue already emptied by another goes back
		// to waiting.
		notifyAll();
		return true;
	}

	/**
	 * Waits until an item is there.
	 */
	public synchronized V get() {
		// Interruption is swallowed and the wait goes on.
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return queue.removeFirst();
	}

	/**
	 * Waits at most timeout ms; null when nothing came.
	 */
	public synchronized V get(long timeout) {
		// The deadline is fixed once, so wake-ups without an item only shorten the remaining wait.
		// A timeout of 0 or less returns null at once when empty.
		long end = System.currentTimeMillis() + timeout;
		while (queue.isEmpty()) {
			long wait = end - System.currentTimeMillis();
			if (wait <= 0)
				return null;
			try {
				wait(wait);
			} catch (InterruptedException e) {
			}
		}
		return queue.removeFirst();
	}

	public synchronized int size() {
		return queue.size();
	}
}
