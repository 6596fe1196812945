package valvadex.agent.counter.meter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;

/**
 * Thread dumps written to ${valvadex.home}/threaddump when thread_dump_enabled and the process
 * CPU reaches thread_dump_cpu (%) or the active transactions reach thread_dump_actx (a value of
 * 0 or less turns that trigger off), at most once per thread_dump_interval. The files are listed
 * and read by the control commands 31 and 32.
 */
public class ThreadDump {
	private static final String PREFIX = "threaddump_";
	/**
	 * The newest MAX_FILES dumps are kept and older ones are deleted after each dump.
	 */
	private static final int MAX_FILES = 20;

	static Configure conf = Configure.getInstance();
	/**
	 * A value of 0 means no dump yet, so the first trigger is never held back by the interval.
	 */
	static long last_dump = 0;

	public static File getDumpDir() {
		return new File(Configure.getHomeDir(), "threaddump");
	}

	/**
	 * Called every counter cycle with the process CPU and the number of active transactions.
	 */
	public static void check(float cpu, int actx) {
		if (conf.thread_dump_enabled == false)
			return;
		String reason = null;
		// CPU is checked first, so when both triggers are reached the reason names only the CPU.
		if (conf.thread_dump_cpu > 0 && cpu >= conf.thread_dump_cpu) {
			reason = "cpu=" + cpu;
		} else if (conf.thread_dump_actx > 0 && actx >= conf.thread_dump_actx) {
			reason = "active_tx=" + actx;
		}
		if (reason == null)
			return;
		long now = System.currentTimeMillis();
		// thread_dump_interval is in ms; for example, 600000 allows one dump per 10 minutes.
		if (last_dump > 0 && now < last_dump + conf.thread_dump_interval)
			return;
		// last_dump is set before dumping, so a dump that fails still waits out the interval.
		last_dump = now;
		dump(now, reason);
	}

	static File dump(long now, String reason) {
		StringBuilder sb = new StringBuilder();
		sb.append("Thread dump ").append(DateUtil.timestamp(now)).append(" (").append(reason).append(")\n\n");
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		// Integer.MAX_VALUE asks for whole stacks, and a thread that ended after getAllThreadIds
		// gives a null entry.
		ThreadInfo[] infos = tmb.getThreadInfo(tmb.getAllThreadIds(), Integer.MAX_VALUE);
		for (int i = 0; i < infos.length; i++) {
			ThreadInfo ti = infos[i];
			if (ti == null)
				continue;
			sb.append('"').append(ti.getThreadName()).append("\" id=").append(ti.getThreadId()).append(' ')
					.append(ti.getThreadState());
			if (ti.getLockName() != null) {
				sb.append(" on ").append(ti.getLockName());
			}
			if (ti.getLockOwnerName() != null) {
				sb.append(" owned by \"").append(ti.getLockOwnerName()).append("\" id=").append(ti.getLockOwnerId());
			}
			sb.append('\n');
			StackTraceElement[] st = ti.getStackTrace();
			for (int j = 0; j < st.length; j++) {
				sb.append("\tat ").append(st[j]).append('\n');
			}
			sb.append('\n');
		}
		File dir = getDumpDir();
		// The mkdirs result is not checked, and a failure shows up as the save failure below.
		dir.mkdirs();
		// yyyyMMdd_HHmmss
		String stamp = DateUtil.helper.datetime(now).replace(" ", "_").replace(":", "");
		File file = new File(dir, PREFIX + stamp + ".txt");
		try {
			FileUtil.save(file, sb.toString().getBytes("UTF-8"));
			Logger.println("A160", 10, "thread dump " + file + " " + reason);
		} catch (Throwable t) {
			Logger.println("A160", 10, "thread dump failed " + t);
			return null;
		}
		String[] names = listNames(dir);
		// The names are oldest first, so this deletes the first length - MAX_FILES; for example,
		// 23 files lose the oldest 3.
		for (int i = 0; i < names.length - MAX_FILES; i++) {
			new File(dir, names[i]).delete();
		}
		return file;
	}

	private static String[] listNames(File dir) {
		String[] names = dir.list();
		if (names == null)
			return new String[0];
		int n = 0;
		for (int i = 0; i < names.length; i++) {
			// Matching names are compacted to the front of the same array, and files without the
			// prefix are ignored.
			if (names[i].startsWith(PREFIX))
				names[n++] = names[i];
		}
		names = Arrays.copyOf(names, n);
		// The names carry their time, so the name order is the time order.
		Arrays.sort(names);
		return names;
	}

	/**
	 * The dump files, oldest first, as parallel lists: name, size (bytes), time (ms).
	 */
	public static MapValue getDumpFiles() {
		MapValue m = new MapValue();
		ListValue name = m.newList("name");
		ListValue size = m.newList("size");
		ListValue time = m.newList("time");
		File dir = getDumpDir();
		String[] names = listNames(dir);
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			name.add(names[i]);
			size.add(f.length());
			time.add(f.lastModified());
		}
		return m;
	}

	/**
	 * The text of one dump file named as getDumpFiles lists it; null when there is no such file.
	 */
	public static String read(String file) {
		// Only a bare file name with the prefix is accepted, so the read stays within the dump
		// directory.
		if (file == null || file.startsWith(PREFIX) == false || file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;
		File f = new File(getDumpDir(), file);
		if (f.isFile() == false)
			return null;
		return FileUtil.load(f, "UTF-8");
	}
}
