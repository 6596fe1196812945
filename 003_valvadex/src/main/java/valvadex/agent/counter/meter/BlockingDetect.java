/*
 * Records blocking events as (url, end time, elapsed) keyed by an int hash in a size-capped linked
 * map, and persists them to a file under the valvadex.home system property, which defaults to ".".
 * A configuration observer resets the cap from ConfThrottle.blocking_detect_count and empties the
 * map when detection is disabled. load reads the file back once per instance. save rewrites the
 * file at most hourly, and only when the entry count has changed. getList returns the entries as
 * parallel lists in a MapValue, optionally filtered by a URL substring.
 */
package valvadex.agent.counter.meter;

import java.io.File;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfThrottle;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * Keeps the most recent blocking records per hash in insertion order, persisted to a file under
 * valvadex.home and reloaded once.
 */
public class BlockingDetect {
	private static BlockingDetect instance = new BlockingDetect();

	public final static BlockingDetect getInstance() {
		return instance;
	}

	public BlockingDetect() {
		// Registered under the key "BlockingDetect". The runnable uses table, which the field
		// initializers have already set before this constructor body runs.
		ConfObserver.add("BlockingDetect", new Runnable() {
			public void run() {
				table.setMax(ConfThrottle.blocking_detect_count);
				if (ConfThrottle.blocking_detect_enabled == false) {
					table.clear();
				}
			}
		});
	}

	public static class ITEM {
		public String url;
		public long endtime;
		public int elapsed;

		public ITEM(String url, long endtime, int elapsed) {
			this.url = url;
			this.endtime = endtime;
			this.elapsed = elapsed;
		}
	}

	private Configure conf = Configure.getInstance();
	public IntKeyLinkedMap<ITEM> table = new IntKeyLinkedMap<ITEM>().setMax(ConfThrottle.blocking_detect_count);

	public void add(int hash, String url, long endtime, int elapsed) {
		table.putLast(hash, new ITEM(url, endtime, elapsed));
	}

	/**
	 * entry_size is the map size just after the last write; save skips writing while the size
	 * still equals it.
	 */
	long last_save_time = System.currentTimeMillis();
	int entry_size = 0;

	public void save() {
		if (!ConfThrottle.blocking_detect_enabled) {
			return;
		}
		long now = System.currentTimeMillis();
		// save at most once an hour
		if (now < last_save_time + 3600000L) {
			return;
		}
		// The timestamp is updated before the emptiness and unchanged-size checks, so even a
		// skipped attempt delays the next one by an hour.
		last_save_time = now;
		try {
			String root = System.getProperty("valvadex.home", ".");
			File blockingFile = new File(root, ConfThrottle.blocking_detect_file);

			if (table.size() == 0 || entry_size == table.size()) {
				return;
			}
			DataOutputX dout = new DataOutputX();
			Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
			while (en.hasMoreElements()) {
				IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
				ITEM m = ent.getValue();
				// Each record is a true marker followed by hash, url, endtime and elapsed. A
				// trailing false ends the stream, and load uses that marker as its loop condition.
				dout.writeBoolean(true).writeInt(ent.getKey()).writeText(m.url).writeLong(m.endtime)
						.writeInt(m.elapsed);
			}
			dout.writeBoolean(false);
			FileUtil.save(blockingFile, dout.toByteArray());

			// When the map has reached the configured cap, its first entry is removed after the
			// write, and entry_size then records the reduced size.
			if (table.size() >= ConfThrottle.blocking_detect_count) {
				table.removeFirst();
			}
			entry_size = table.size();

		} catch (Exception e) {
			Logger.println("BlockingDetect", 10, e);
		}
	}

	private boolean loaded = false;

	public void load() {
		if (loaded)
			return;
		// Set before reading, so a missing, empty or unreadable file still blocks later load calls
		// on this instance.
		loaded = true;
		try {

			String root = System.getProperty("valvadex.home", ".");
			File blockingFile = new File(root, ConfThrottle.blocking_detect_file);

			if (blockingFile.exists() == false || blockingFile.length() == 0) {
				return;
			}
			byte[] b = FileUtil.readAll(blockingFile);
			if (b != null) {
				DataInputX din = new DataInputX(b);
				while (din.readBoolean()) {
					int hash = din.readInt();
					String url = din.readText();
					long endtime = din.readLong();
					int elapsed = din.readInt();
					// Entries are added with put, in the order they appear in the file.
					table.put(hash, new ITEM(url, endtime, elapsed));
				}
			}
		} catch (Exception e) {
			Logger.println("BlockingDetect", 10, e);
		}
	}

	public MapValue getList(String filter) {
		MapValue mv = new MapValue();
		ListValue hashLv = mv.newList("hash");
		ListValue urlLv = mv.newList("url");
		ListValue startTimeLv = mv.newList("stime");
		ListValue elapsedLv = mv.newList("elapsed");

		boolean hasFilter = StringUtil.isNotEmpty(filter);

		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<ITEM>> en = table.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<ITEM> ent = en.nextElement();
			ITEM m = ent.getValue();

			// The filter is a plain substring test on the url; when hasFilter is false, every
			// entry is kept.
			if (hasFilter && m.url.indexOf(filter) < 0) {
				continue;
			}

			hashLv.add(ent.getKey());
			urlLv.add(m.url);
			// The "stime" list is filled from the item's endtime.
			startTimeLv.add(m.endtime);
			elapsedLv.add(m.elapsed);
		}

		return mv;
	}

}
