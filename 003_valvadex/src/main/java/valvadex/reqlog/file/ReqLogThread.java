package valvadex.reqlog.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.sink.ReqLogSinkThread;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;

/**
 * The request log to a file: the twin of ReqLogSinkThread, writing the line it sends as content
 * (ReqLogSinkThread.build) for each finished HTTP transaction to reqlog_base/reqlog_file. At the
 * first line of a new day the file is renamed to <reqlog_file>.<yyyyMMdd> of the day it holds;
 * with reqlog_clean_enabled those older than reqlog_keep_date days are deleted then. When
 * reqlog_mount_check names a path that does not exist (the volume is not mounted), lines are
 * dropped.
 */
public class ReqLogThread extends Thread {

	private static ReqLogThread instance;

	/**
	 * Lazily starts the single writer thread; as a daemon it does not keep the JVM alive.
	 */
	public static synchronized ReqLogThread getInstance() {
		if (instance == null) {
			instance = new ReqLogThread();
			instance.setName(ReqLogThread.class.getName());
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private long last_log = System.currentTimeMillis();
	private long failcount = 0;
	private long last_write_log = System.currentTimeMillis();
	private long failwrite = 0;

	private RequestQueue<TraceContext> buffer = new RequestQueue<TraceContext>(ReqLogConf.reqlog_queue_size);

	private DateTimeHelper dateHelper = DateUtil.helper;
	private Writer writer;
	private File file;
	private String fileDay;

	public ReqLogThread() {
		// Applies a changed reqlog_queue_size to the live queue.
		ConfObserver.add(ReqLogThread.class.getName(), new Runnable() {
			public void run() {
				buffer.setCapacity(ReqLogConf.reqlog_queue_size);
			}
		});
	}

	/**
	 * A full queue drops the context; the drop is logged at most once per reqlog_faillog_interval.
	 */
	public void add(TraceContext r) {
		if (buffer.put(r) == false) {
			failcount++;
			long now = System.currentTimeMillis();
			if (now - last_log > ReqLogConf.reqlog_faillog_interval) {
				last_log = now;
				Logger.println("reqlog queue full #" + failcount);
			}
		}
	}

	public void run() {
		while (true) {
			TraceContext r = buffer.get();
			try {
				// With reqlog_error_only_enabled only transactions that ended with an error are
				// written.
				if (ReqLogConf.reqlog_error_only_enabled == false || r.error != null) {
					write(ReqLogSinkThread.build(r).content);
				}
			} catch (Throwable t) {
				// a file that cannot be written is opened again for the next line
				writer = FileUtil.close(writer);
				failwrite++;
				long now = System.currentTimeMillis();
				if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
					last_write_log = now;
					Logger.println("reqlog file fail #" + failwrite + " " + t);
				}
			}
			// Runs after both success and failure so the context is always given back.
			r.reset();
		}
	}

	private void write(String line) throws IOException {
		// Throwing here lets run() count the line as a failed write and close the writer.
		if (StringUtil.isNotEmpty(ReqLogConf.reqlog_mount_check) && new File(ReqLogConf.reqlog_mount_check).exists() == false) {
			throw new IOException("reqlog_mount_check not found: " + ReqLogConf.reqlog_mount_check);
		}
		File f = new File(ReqLogConf.reqlog_base, ReqLogConf.reqlog_file);
		String today = dateHelper.yyyymmdd(System.currentTimeMillis());
		// Reopens when the configured path changed, the day changed, or the file was moved or
		// deleted from outside.
		if (writer != null && (f.equals(file) == false || today.equals(fileDay) == false || f.exists() == false)) {
			writer = FileUtil.close(writer);
		}
		if (writer == null) {
			open(f, today);
		}
		writer.write(line);
		writer.write('\n');
		// Flushes when configured to, or when the queue is empty, so lines reach the file while
		// idle yet are batched under load.
		if (ReqLogConf.reqlog_write_flush || buffer.size() == 0) {
			writer.flush();
		}
	}

	private void open(File f, String today) throws IOException {
		// The suffix is the day of the file's last write, i.e. the day it holds; an empty file is
		// simply reused.
		f.getParentFile().mkdirs();
		if (f.exists() && f.length() > 0) {
			String day = dateHelper.yyyymmdd(f.lastModified());
			if (day.equals(today) == false) {
				f.renameTo(new File(f.getParentFile(), f.getName() + "." + day));
				// Old files are cleaned only right after a rotation.
				if (ReqLogConf.reqlog_clean_enabled) {
					clean(f);
				}
			}
		}
		// Opened in append mode in UTF-8; the buffer is never below 512 chars.
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"),
				Math.max(ReqLogConf.reqlog_file_buffer_size, 512));
		file = f;
		fileDay = today;
	}

	private void clean(File f) {
		File[] files = f.getParentFile().listFiles();
		String prefix = f.getName() + ".";
		// E.g. reqlog_keep_date 7 keeps files whose suffix day began less than 7 * 86400000 ms
		// ago.
		long keep = System.currentTimeMillis() - ReqLogConf.reqlog_keep_date * 24 * 3600 * 1000L;
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.startsWith(prefix)) {
				long day = dateHelper.yyyymmdd(name.substring(prefix.length()));
				// A suffix that is not a yyyyMMdd date gives 0, so such files are never deleted.
				if (day > 0 && day < keep && files[i].delete()) {
					Logger.println("reqlog delete " + files[i]);
				}
			}
		}
	}
}
