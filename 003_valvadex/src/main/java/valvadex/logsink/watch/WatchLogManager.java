/*
 * Runs one daemon thread that builds a WatchLog for each id found in watchlog.<id>.* properties
 * and polls the active ones. At startup and on every configuration change, resetDogList rebuilds
 * the table. Saved positions are reset only at startup or when the global watchlog_enabled flag
 * flips. While that flag is off the loop just sleeps five seconds; otherwise it waits
 * watchlog_check_interval between passes.
 */
package valvadex.logsink.watch;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfLogSink;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class WatchLogManager extends Thread {

	private static WatchLogManager instance;

	/**
	 * The first call creates and starts the thread; later calls return that same instance.
	 */
	public static final synchronized WatchLogManager getInstance() {
		if (instance == null) {
			instance = new WatchLogManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	protected Configure conf = Configure.getInstance();

	public boolean watchEnabled = false;

	public void run() {
		resetDogList(true);
		watchEnabled = ConfLogSink.watchlog_enabled;
		ConfObserver.add("watchLog", new Runnable() {
			public void run() {
				// Comparing against the previous flag means ordinary edits keep each watcher's
				// position and only an on/off switch resets it.
				resetDogList(ConfLogSink.watchlog_enabled != watchEnabled);
				watchEnabled = ConfLogSink.watchlog_enabled;
			}
		});
		while (true) {
			if (watchEnabled == false) {
				ThreadUtil.sleep(5000);
				continue;
			}
			ThreadUtil.sleep(ConfLogSink.watchlog_check_interval);
			process();
		}
	}

	private StringKeyLinkedMap<WatchLog> table = new StringKeyLinkedMap<WatchLog>() {
		protected WatchLog create(String key) {
			return new WatchLog(key);
		}
	};

	private void process() {
		Enumeration<WatchLog> en = table.values();
		while (en.hasMoreElements()) {
			WatchLog dog = en.nextElement();
			try {
				if (dog.isActive()) {
					dog.process();
				}
			} catch (Throwable e) {
				dog.stop();
				Logger.println("WLOG",10, e);
			}
		}
	}

	/**
	 * Ids come from keys such as "watchlog.app.enabled", which yields "app".
	 */
	private void resetDogList(boolean reset) {
		StringLinkedSet ids = new StringLinkedSet();
		Properties prop = conf.property;
		for (@SuppressWarnings("unchecked")
		Enumeration<String> en = (Enumeration<String>) prop.propertyNames(); en.hasMoreElements();) {
			String key = en.nextElement();
			if (key.startsWith("watchlog.") && key.endsWith(".enabled")) {
				String id = key.substring("watchlog.".length(),
						key.length() - ".enabled".length());
				ids.put(id);
			}
		}
		String[] idlist = SortUtil.sort(ids.elements(), ids.size());

		for (int i = 0; i < idlist.length; i++) {
			String id = idlist[i];
			boolean enabled = conf.getBoolean("watchlog." + id + ".enabled", false);
			String file = conf.getValue("watchlog." + id + ".file");
			String[] words = conf.getStringSet("watchlog." + id + ".words", "", ",").getArray();
			int check_interval = conf.getInt("watchlog." + id + ".check_interval", 1000);

			// An id with no file or no words is dropped from ids, so the cleanup loop below
			// removes its watcher.
			if (StringUtil.isNotEmpty(file)  && words.length>0) {
				WatchLog dog = table.intern(id);
				dog.config(id, new File(file));
				dog.words = words;
				// Intervals below one second are raised: a configured 500 becomes 1000.
				dog.check_interval = Math.max(check_interval, 1000);

				if (reset)
					dog.reset();
				if (enabled)
					dog.activate();
				else
					dog.stop();
			} else {
				ids.remove(id);
			}
		}

		// Removes watchers whose ids are no longer configured or no longer valid.
		StringEnumer en1 = table.keys();
		for (; en1.hasMoreElements();) {
			String id = en1.nextString();
			if (!ids.contains(id)) {
				table.remove(id);
			}
		}
	}
}
