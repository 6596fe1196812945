package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

/**
 * Callbacks run after each configuration reload, keyed by name: adding a name again replaces its
 * callback, so objects that register from their constructors are not run twice.
 */
public class ConfObserver {

	private static final StringKeyLinkedMap<Runnable> observers = new StringKeyLinkedMap<Runnable>();

	public static void add(String name, Runnable observer) {
		// Locks the map itself, so an add cannot interleave with run() copying it.
		synchronized (observers) {
			observers.put(name, observer);
		}
	}

	/**
	 * Runs every observer in the order added. One that fails is logged and the rest still run.
	 * The list is copied first, so an observer may register others while it runs.
	 */
	public static void run() {
		List<String> names = new ArrayList<String>();
		List<Runnable> list = new ArrayList<Runnable>();
		synchronized (observers) {
			StringEnumer keys = observers.keys();
			while (keys.hasMoreElements()) {
				String name = keys.nextString();
				names.add(name);
				list.add(observers.get(name));
			}
		}
		// Observers run outside the lock, so one that is slow or calls add does not block other
		// threads.
		for (int i = 0; i < list.size(); i++) {
			try {
				list.get(i).run();
			} catch (Throwable t) {
				// Throwable rather than Exception, so even an Error in one observer does not skip
				// the rest.
				Logger.println("ConfObserver", names.get(i) + " " + t, t);
			}
		}
	}
}
