package valvadex.reqlog.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;

/**
 * The request log to a file: the twin of ReqLogSinkThread, writing the same line for each finished
 * HTTP transaction to reqlog_base/reqlog_file. At the first line of a new day the file is renamed
 * to <reqlog_file>.<yyyyMMdd> of the day it holds; with reqlog_clean_enabled those older than
 * reqlog_keep_date days are deleted then. When reqlog_mount_check names a path that does not
 * exist (the volume is not mounted), lines are dropped.
 */
public class ReqLogThread extends Thread {

	private static ReqLogThread instance;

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
				if (ReqLogConf.reqlog_error_only_enabled == false || r.error != null) {
					write(build(r));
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
			r.reset();
		}
	}

	private void write(String line) throws IOException {
		if (StringUtil.isNotEmpty(ReqLogConf.reqlog_mount_check) && new File(ReqLogConf.reqlog_mount_check).exists() == false) {
			throw new IOException("reqlog_mount_check not found: " + ReqLogConf.reqlog_mount_check);
		}
		File f = new File(ReqLogConf.reqlog_base, ReqLogConf.reqlog_file);
		String today = dateHelper.yyyymmdd(System.currentTimeMillis());
		if (writer != null && (f.equals(file) == false || today.equals(fileDay) == false || f.exists() == false)) {
			writer = FileUtil.close(writer);
		}
		if (writer == null) {
			open(f, today);
		}
		writer.write(line);
		writer.write('\n');
		if (ReqLogConf.reqlog_write_flush || buffer.size() == 0) {
			writer.flush();
		}
	}

	private void open(File f, String today) throws IOException {
		f.getParentFile().mkdirs();
		if (f.exists() && f.length() > 0) {
			String day = dateHelper.yyyymmdd(f.lastModified());
			if (day.equals(today) == false) {
				f.renameTo(new File(f.getParentFile(), f.getName() + "." + day));
				if (ReqLogConf.reqlog_clean_enabled) {
					clean(f);
				}
			}
		}
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"),
				Math.max(ReqLogConf.reqlog_file_buffer_size, 512));
		file = f;
		fileDay = today;
	}

	private void clean(File f) {
		File[] files = f.getParentFile().listFiles();
		String prefix = f.getName() + ".";
		long keep = System.currentTimeMillis() - ReqLogConf.reqlog_keep_date * 24 * 3600 * 1000L;
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.startsWith(prefix)) {
				long day = dateHelper.yyyymmdd(name.substring(prefix.length()));
				if (day > 0 && day < keep && files[i].delete()) {
					Logger.println("reqlog delete " + files[i]);
				}
			}
		}
	}

	/**
	 * The line ReqLogSinkThread sends as content, e.g.
	 * "stime=..|etime=..|elapsed=..|url=/a|fullUrl=http://h/a?x=1|method=GET|status=200|txid=..".
	 */
	private String build(TraceContext x) {
		StringBuilder sb = new StringBuilder(256);
		sb.append("stime=").append(x.endTime - x.elapsed);
		if (ReqLogConf.reqlog_x_etime)
			add(sb, "etime", x.endTime);
		if (ReqLogConf.reqlog_x_elapsed)
			add(sb, "elapsed", x.elapsed);
		if (ReqLogConf.reqlog_x_url)
			add(sb, "url", x.service_name);
		if (ReqLogConf.reqlog_x_full_url && x.http_url != null)
			add(sb, "fullUrl", x.http_query == null ? x.http_url : x.http_url + "?" + x.http_query);
		if (ReqLogConf.reqlog_x_httphost && x.http_host != null)
			add(sb, "httphost", x.http_host);
		if (ReqLogConf.reqlog_x_method)
			add(sb, "method", x.http_method);
		if (ReqLogConf.reqlog_x_ip && x.remoteIp != 0)
			add(sb, "ip", IPUtil.toString(x.remoteIp));
		if (ReqLogConf.reqlog_x_status)
			add(sb, "status", x.status);
		if (ReqLogConf.reqlog_x_wcid && x.wclientId != 0) {
			add(sb, "wcid", x.wclientId);
			add(sb, "remoteAddr", x.remoteAddr);
		}
		if (ReqLogConf.reqlog_x_login && x.login != null)
			add(sb, "login", x.login);
		if (ReqLogConf.reqlog_x_error && x.error != null) {
			add(sb, "errCls", x.error.className);
			if (ReqLogConf.reqlog_x_errormsg)
				add(sb, "errMsg", StringUtil.limiting(x.error.message, ReqLogConf.reqlog_value_limit));
		}
		if (ReqLogConf.reqlog_x_useragent)
			add(sb, "userAgent", StringUtil.limiting(x.userAgentString, ReqLogConf.reqlog_value_limit));
		if (ReqLogConf.reqlog_x_txid)
			add(sb, "txid", x.txid);
		if (x.custid != null) {
			if (ReqLogConf.reqlog_x_custid)
				add(sb, "custid", x.custid);
			else if (ReqLogConf.reqlog_x_gtid)
				add(sb, "gtid", x.custid);
		}
		if (ReqLogConf.reqlog_x_mtid && x.mtid != 0) {
			add(sb, "mtid", x.mtid);
			if (ReqLogConf.reqlog_x_mdepth)
				add(sb, "mdepth", x.mdepth);
		}
		if (ReqLogConf.reqlog_x_dbc && x.dbc_time > 0)
			add(sb, "dbcTime", x.dbc_time);
		if (ReqLogConf.reqlog_x_sql && x.sql_count > 0) {
			add(sb, "sqlCnt", x.sql_count);
			add(sb, "sqlTime", x.sql_time);
		}
		if (ReqLogConf.reqlog_x_httpc && x.httpc_count > 0) {
			add(sb, "httpCallCnt", x.httpc_count);
			add(sb, "httpCallTime", x.httpc_time);
		}
		if (ReqLogConf.reqlog_x_rs && x.rs_count > 0) {
			add(sb, "rsCnt", x.rs_count);
			add(sb, "rsTime", x.rs_time);
		}
		HttpLog reqlog = x.reqlog;
		if (reqlog != null) {
			add(sb, reqlog.req_header_key, reqlog.req_header_value, false);
			add(sb, reqlog.req_parameter_key, reqlog.req_parameter_value, true);
			add(sb, reqlog.req_cookie_key, reqlog.req_cookie_value, false);
			add(sb, reqlog.resp_header_key, reqlog.resp_header_value, false);
		}
		return sb.toString();
	}

	private static void add(StringBuilder sb, String key, Object value) {
		sb.append(ReqLogConf.reqlog_seperator).append(key).append('=').append(value);
	}

	private static void add(StringBuilder sb, String[] keys, String[] values, boolean limit) {
		if (keys == null)
			return;
		for (int i = 0; i < keys.length; i++) {
			add(sb, keys[i], limit ? StringUtil.limiting(values[i], ReqLogConf.reqlog_value_limit) : values[i]);
		}
	}
}
