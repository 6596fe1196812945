/*
 * Writes the agent's text log to a file under a configured directory, each message prefixed with a
 * time, an optional process name and an id. Messages pass from the println, info and print
 * overloads through build, which formats the prefix, and then to write, which appends to the
 * shared PrintWriter pw. openFile creates pw lazily and picks either a dated or a fixed file name.
 * update switches files when configuration changes, and a daemon thread checks every ten seconds
 * to reopen the file, switch it at a date change and delete old dated files. Per-id throttling is
 * kept in lastLog, and read and getLogFiles expose existing log files to callers.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.TimeZone;

import valvadex.Version;
import valvadex.agent.conf.ConfLog;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CompareUtil;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IClose;
import valvadex.util.StringLongLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class Logger {
	
	/**
	 * Last write time per id for the throttled println overloads; checkOk reads it and updates it.
	 */
	private static StringLongLinkedMap lastLog = new StringLongLinkedMap().setMax(1000);
	private static DateTimeHelper dateHelper = DateUtil.helper;
	/**
	 * Last time zone name applied by updateTimeZone, also appended to the header time line that
	 * openFile writes.
	 */
	private static String logtimezone="";

	static{
		// On each configuration change the file target and time zone are re-read; update returns
		// early when root and name are unchanged, so the file is not reopened needlessly.
		ConfObserver.add("Logger", new Runnable(){
			public void run() {
				boolean ok = CompareUtil.equals(logname, ConfLog.log_name);
				ok = ok && CompareUtil.equals(logroot, ConfLog.log_root);
				update(ConfLog.log_root, ConfLog.log_name);
				updateTimeZone();
			}});
		// Opens the log file once at class load, before pw, logfile, logname and logroot below are
		// reached in textual order.
		update(ConfLog.log_root, ConfLog.log_name);
		updateTimeZone();
	}
	
	// 이건 동일하게 동시에 여러 장소에서 기록하지 않아야 효과가 있음.
	public static void println(String id, int interval, Object message) {
		// A message is dropped when its id is ignored by configuration, or when the same id was
		// written less than interval seconds ago.
		if (checkOk(id, interval) == false)
			return;
		write(build(id, toString(message)), false);
	}

	public static void println(String id, int interval, Throwable t) {
		if (checkOk(id, interval) == false)
			return;
		// Writes the throwable's toString line first, then its full stack trace as a second write.
		write(build(id, t.toString()), false);
		write(ThreadUtil.getStackTrace(t), false);
	}
	public static void println(String id, int interval, Throwable t, boolean stack) {
		if (checkOk(id, interval) == false)
			return;
		write(build(id, t.toString()), false);
		if(stack)
			write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, int interval, String message, Throwable t) {
		if (checkOk(id, interval) == false)
			return;
		write(build(id, message), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, int interval, String message, Throwable t, boolean stack) {
		if (checkOk(id, interval) == false)
			return;
		// The message and t.getMessage() are joined with no separator between them.
		write(build(id, message + t.getMessage()), false);
		if(stack)
			write(ThreadUtil.getStackTrace(t), false);
	}
	
	private static String toString(Object message) {
		return message == null ? "null" : message.toString();
	}

	private static String build(String id, String message) {
		// The capacity is a size guess: 40 chars for the timestamp and brackets plus both lengths,
		// with null counted as 0.
		StringBuilder sb = new StringBuilder(40 + len(id) + len(message));
		sb.append(dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled) {
			// No space follows this bracket because the id bracket comes next, giving "<time>
			// [proc][id] text".
			sb.append("[").append(oname).append("]");
		}
		sb.append("[").append(id).append("] ").append(message);
		return sb.toString();
	}

	private static int len(String m) {
		return m == null ? 0 : m.length();
	}

	private static String build(String message) {
		StringBuilder sb = new StringBuilder(20 + len(message));
		sb.append(dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled) {
			// Unlike the id form, a space follows the process bracket because no id bracket comes
			// after it.
			sb.append("[").append(oname).append("] ");
		}
		sb.append(message);
		return sb.toString();
	}

	/**
	 * Renders the stack trace into a string; the writer is closed in finally even if
	 * printStackTrace throws.
	 */
	public static String getCallStack(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			return sw.toString();
		} finally {
			pw.close();
		}
	}

	/**
	 * With sec=60 and a last write at time T, a call at T+30000 ms returns false and keeps the
	 * stored time, while a call at T+60000 returns true and stores the new time. sec<=0 skips
	 * throttling but not the ignore check.
	 */
	public static boolean checkOk(String id, int sec) {
		if (ConfLog.isIgnoreLog(id))
			return false;
		if (sec > 0) {
			long last = lastLog.get(id);
			long now = System.currentTimeMillis();
			if (now < last + sec * 1000)
				return false;
			lastLog.put(id, now);
		}
		return true;
	}

	/**
	 * Flushes after each line so the file stays current. On any failure pw is set to what
	 * FileUtil.close returns, and because openFile opens only when pw is null, the log thread's
	 * next pass can start a new writer. The sysout copy is still printed.
	 */
	private static void write(String msg, boolean sysout) {
		try {
			if (pw != null) {
				pw.println(msg);
				pw.flush();
			}
			if (sysout)
				System.out.println(msg);
		} catch (Throwable e) {
			pw = FileUtil.close(pw);
			if (sysout)
				System.out.println(msg);
		}
	}

	/**
	 * Raw output through print rather than println: no timestamp, no prefix and no line break are
	 * added.
	 */
	public static void write(String msg) {
		try {
			if (pw != null) {
				pw.print(msg);
				pw.flush();
			}
		} catch (Throwable e) {
			pw = FileUtil.close(pw);
		}
	}

	/**
	 * Both names are trimmed before comparison. If both match the current values nothing happens;
	 * otherwise the old writer is closed and a new file is opened. Open errors reach standard
	 * output only, at most once a minute.
	 */
	public static void update(String logroot, String logname) {
		logroot = StringUtil.trimEmpty(logroot);
		logname = StringUtil.trimEmpty(logname);
		if (logroot.equals(Logger.logroot) && logname.equals(Logger.logname))
			return;
		Logger.logroot = logroot;
		Logger.logname = logname;
		pw = FileUtil.close(pw);
		try {
			openFile();
		} catch (Throwable t) {
			sysout(t.getMessage());
		}
	}

	/**
	 * Opens the file if none is open; openFile does nothing while pw is set.
	 */
	public static void start() {
		try {
			openFile();
		} catch (Throwable t) {
			sysout(t.getMessage());
		}
	}


	/**
	 * Process label used in log prefixes and in the file header; openFile sets it to the PID while
	 * it is still null.
	 */
	public static String oname;
	
	/**
	 * A null or empty name falls back to the PID; a longer name is cut to 10 chars.
	 */
	public static void setProcName(String nm) {
		if (nm == null || nm.length() == 0) {
			oname = Integer.toString(SysJMX.getProcessPID());
		} else {
			oname = StringUtil.truncate(nm, 10);
		}
	}

	// No initializers: the static block above has already opened the file through update().
	static PrintWriter pw;
	static File logfile;
	/**
	 * These initializers run after the first static block in textual order, so they set logname
	 * and logroot again from ConfLog after update() has used them.
	 */
	private static String logname = ConfLog.log_name;
	private static String logroot = ConfLog.log_root;

	/**
	 * Synchronized so concurrent callers cannot both see pw as null and open two writers. If the
	 * root directory is still unwritable after mkdirs it returns without opening; pw then stays
	 * null and each write skips the file until a later attempt succeeds. Files open in append
	 * mode, and the header block marks each open.
	 */
	private static synchronized void openFile() throws IOException {
		if (pw == null) {
			if (oname == null) {
				oname = Integer.toString(SysJMX.getProcessPID());
			}
			File root = new File(logroot);
			if (root.canWrite() == false) {
				root.mkdirs();
			}
			if (root.canWrite() == false) {
				return;
			}

			if (ConfLog.log_rotation_enabled) {
				// With rotation the name carries the current date in the helper's time zone, e.g.
				// "<logname>-yyyymmdd.log".
				File file = new File(root, logname + "-" + dateHelper.yyyymmdd(System.currentTimeMillis()) + ".log");
				pw = new PrintWriter(new FileWriter(file, true));
				logfile = file;
			} else {
				File file = new File(root, logname + ".log");
				pw = new PrintWriter(new FileWriter(file, true));
				logfile = file;
			}

			pw.println("");
			pw.println("##############################################################");
			pw.println("Open " + logfile.getAbsolutePath());
			pw.println(dateHelper.datetime(System.currentTimeMillis())+logtimezone);
			pw.println("ValvaDex Java v" + Version.getFullVersion() + " pid=" + oname);
			pw.println("##############################################################");
			pw.println("");

			pw.flush();
		}
	}

	/**
	 * The loop runs only while logThread still refers to this thread, so replacing that field
	 * stops it after its current sleep.
	 */
	static Thread logThread = new Thread() {
		long last = System.currentTimeMillis();
		long lastDateUnit = dateHelper.getDateUnit();
		boolean lastFileRotation = ConfLog.log_rotation_enabled;
		public void run() {
			while (logThread == Thread.currentThread()) {
				try {
					process();
				} catch (Throwable e) {
					// ingored
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized void process() {
			// 오래된 로그 삭제
			long now = System.currentTimeMillis();
			// Cleanup runs at most once an hour (3600000 ms) after the previous cleanup or the
			// thread's start.
			if (now > last + 3600000L) {
				last = now;
				clearOldLog();
			}
			// 설정옵션이 변경되면, 기존 로그파일을 닫도록 한다 (설정변경 즉시반영)
			// 0시가 되면... 로그파일을 전환한다.
			if (lastFileRotation != ConfLog.log_rotation_enabled
					|| (lastDateUnit != dateHelper.getDateUnit())
					|| (logfile != null && logfile.exists() == false))
			{
				// Closing the writer and clearing logfile here makes the openFile call below
				// create the file for the new date or mode, or recreate a deleted file.
				pw = FileUtil.close(pw);
				logfile = null;
				lastFileRotation = ConfLog.log_rotation_enabled;
				lastDateUnit = dateHelper.getDateUnit();
			}
			// Runs on every 10 s pass, so a writer lost to a write failure or an unwritable
			// directory is retried here.
			try {
				openFile();
			} catch (Throwable t) {
				sysout(t.getMessage());
			}
		}
	};
	static {
		logThread.setName("ValvaDex-Log");
		logThread.setDaemon(true);
		logThread.start();
	}

	/**
	 * Deletes dated files only, and only when rotation is on, keep days are positive and both the
	 * name and the root are set.
	 */
	protected static void clearOldLog() {
		if (ConfLog.log_rotation_enabled == false)
			return;
		if (ConfLog.log_keep_days <= 0)
			return;

		if (StringUtil.isEmpty(logname) || StringUtil.isEmpty(logroot)) {
			return;
		}

		long day = 24 * 3600 * 1000L;
		// With log_keep_days=7, keep_stime is the current epoch-day boundary minus 7 days, and the
		// loop checks the files dated 10, 9 and 8 days before today's boundary. Older files are
		// not examined. Because cleanup runs hourly, each day's file stays inside the window for
		// three days.
		long keep_stime = System.currentTimeMillis() / day * day - ConfLog.log_keep_days * day;
		long check_stime = keep_stime - 3 * day;
		final File root = new File(logroot);
		for (long time = check_stime; time < keep_stime; time += day) {
			try {
				File file = new File(root, logname + "-" + dateHelper.yyyymmdd(time) + ".log");
				if (file.exists() == true) {
					file.delete();
					red("delete log: " + file);
				}
			} catch (Throwable t) {
				red("delete log: " + t.toString());
			}
		}
	}

	/**
	 * The unthrottled forms write every call and do not check the ignore list.
	 */
	public static void println(String message) {
		write(build(message), false);
	}

	public static void println(String message, Throwable t) {
		write(build(message), false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	public static void println(String id, String message) {
		message = build(id, message);
		write(message, false);
	}

	public static void println(String id, String message, Throwable t) {
		message = build(id, message);
		write(message, false);
		write(ThreadUtil.getStackTrace(t), false);
	}

	/**
	 * Gives the same output as println(id, message).
	 */
	public static void print(String id, String message) {
		println(id, message);
	}

	/**
	 * Gives the same output as println(id, message); no separate level is recorded.
	 */
	public static void info(String id, String message) {
		message = build(id, message);
		write(message, false);
	}

	static long last_open_error = 0;

	/**
	 * Limits open-error messages on standard output to one per minute; all callers share the
	 * last_open_error time.
	 */
	private static void sysout(String message) {
		long now = System.currentTimeMillis();
		if (now - last_open_error >= DateUtil.MILLIS_PER_MINUTE) {
			last_open_error = now;
			System.out.println(message);
		}
	}

	/**
	 * A standalone log file, independent of pw and of rotation. FileWriter opens it without
	 * append, so an existing file is overwritten. If opening fails, out stays null and println
	 * does nothing.
	 */
	public static class FileLog implements IClose {
		private PrintWriter out;

		public FileLog(String filename) {
			try {
				out = new PrintWriter(new FileWriter(filename));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void println(String message) {
			if (out == null)
				return;
			out.println(dateHelper.datetime(System.currentTimeMillis()) + " " + message);
			out.flush();
		}

		public void close() {
			FileUtil.close(out);
		}
	}

	/**
	 * Maps names to byte sizes for dated log files from the last month whose names look like
	 * "<logname>-<8 chars>.<ext>". Files are taken in the directory's listing order, and the
	 * method stops at 100 entries.
	 */
	public static MapValue getLogFiles() {
		final long agoOneMonthTime = dateHelper.getMonth(System.currentTimeMillis(), -1);
		MapValue out = new MapValue();
		String valvadex_prefix = logname;
		File dir = new File(logroot);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory())
				continue;
			// logname + - + yyyymmdd + .log
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix + "-") == false)
				continue;
			int x = name.lastIndexOf('.');
			if (x < 0)
				continue;
			// The date part lies between the dash after the prefix and the last dot, and it must
			// be exactly 8 chars.
			String date = name.substring(valvadex_prefix.length() + 1, x);
			if (date.length() != 8)
				continue;
			if (dateHelper.yyyymmdd(date) >= agoOneMonthTime) {
				try {
					out.put(files[i].getName(), files[i].length());
				} catch (Exception e) {
				}
				if (out.size() >= 100) {
					return out;
				}
			}
		}
		return out;
	}

	/**
	 * Result of read: before is the start offset of text, next is the offset to ask for the
	 * following chunk or -1, and text holds the bytes read.
	 */
	public static class LogData {

		public long before;
		public long next;
		public String text;

		public LogData(long pre, long next, String text) {
			this.before = pre;
			this.next = next;
			this.text = text;
		}

	}

	/**
	 * Reads up to length bytes ending at endpos; an endpos below 0 means the end of the file. Only
	 * names that start with logname and contain no path separator are accepted. For a 10000-byte
	 * file, endpos -1 with length 4096 reads offsets 5904 to 10000, and next is -1 because
	 * 10000+4096 exceeds the length. endpos 4096 reads 0 to 4096 and gives next 8192.
	 */
	public static LogData read(String file, long endpos, long length) {
		if (file == null || length == 0) 
			return null;
		String valvadex_prefix = logname;
		if (file.startsWith(valvadex_prefix) == false)
			return null;
		// only plain file names inside the log directory
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;
		File dir = new File(logroot);
		File log = new File(dir, file);
		if (endpos < 0)
			endpos = log.length();
		long start = Math.max(0, endpos - length);
		if (log.canRead() == false || log.length() < start)
			return null;
		long available = log.length() - start;
		long readable = Math.min(available, length);

		byte[] buff = new byte[(int) readable];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(log, "r");
			r.seek(start);
			r.read(buff);
			long next = r.getFilePointer();
			if (next + length > r.length()) {
				next = -1;
			} else {
				next = next + length;
			}
			// The bytes are decoded with the platform default charset.
			return new LogData(start, next, new String(buff));
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(r);
		}
	}
	
	/**
	 * These colour helpers wrap the text in AnsiPrint codes and log it unthrottled.
	 */
	public static void red(String m){
		println(AnsiPrint.red(m));
	}
	public static void green(String m){
		println(AnsiPrint.green(m));
	}
	public static void yellow(String m){
		println(AnsiPrint.yellow(m));
	}
	public static void yellow(String div, String m){
		println(div, AnsiPrint.yellow(m));
	}
	
	/**
	 * Rebuilds dateHelper only when the configured zone name differs from the last one applied; an
	 * empty name selects the default helper. Any failure is swallowed, and the previous helper is
	 * kept.
	 */
	protected static void updateTimeZone() {
		try {
			if (!CompareUtil.equals(logtimezone, ConfLog.log_timezone)) {

				logtimezone = ConfLog.log_timezone;
				if (StringUtil.isEmpty(logtimezone) == false && !"GMT".equalsIgnoreCase(logname)) {
					TimeZone timezone = TimeZone.getTimeZone(logtimezone);
					dateHelper = DateTimeHelper.getDateTimeHelper(timezone);
				} else {
					dateHelper = DateTimeHelper.getDateTimeHelper();
				}
			}
		} catch (Throwable t) {
		}

	}
}
