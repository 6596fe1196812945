/*
 * Buffers finished TraceContext objects and writes each one as a request-log line from a
 * background daemon thread. Producers call add, which puts the context into a bounded
 * RequestQueue. run takes contexts off with get and hands each to process, which applies the
 * error-only filter, turns the context into a LineLog with build, passes it to LogTracer.logdirect
 * and then resets it. The queue capacity comes from ReqLogConf.reqlog_queue_size, and failures are
 * logged at most once per reqlog_faillog_interval.
 */
package valvadex.reqlog.sink;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpLog;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.logsink.LineLog;
import valvadex.logsink.fw.LogTracer;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.IPUtil;
import valvadex.util.RequestQueue;
import valvadex.util.StringUtil;

public class ReqLogSinkThread extends Thread{
	
	private static ReqLogSinkThread instance;

	/**
	 * Synchronized lazy creation ensures only one sink thread is built and started; it is named
	 * after the class and marked daemon so it does not keep the JVM running.
	 */
	public static synchronized ReqLogSinkThread getInstance() {
		if (instance == null) {
			instance = new ReqLogSinkThread();
			instance.setName(ReqLogSinkThread.class.getName());
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	
	/**
	 * last_log and failcount throttle queue-full messages, and last_write_log and failwrite do the
	 * same for write failures. Both clocks start at construction, so with a 10000 ms interval a
	 * failure 3 s after startup is only counted, while one at 12 s is also printed.
	 */
	private long last_log = System.currentTimeMillis();
	private long failcount=0;
	private long last_write_log = System.currentTimeMillis();
	private long failwrite=0;
	
	private RequestQueue<TraceContext> buffer=new RequestQueue<TraceContext>(ReqLogConf.reqlog_queue_size);
	
	public ReqLogSinkThread(){
		// The Runnable registered under the class name resizes the existing queue through
		// setCapacity instead of replacing the buffer object.
		ConfObserver.add(ReqLogSinkThread.class.getName(), new Runnable() {
			public void run() {
				buffer.setCapacity(ReqLogConf.reqlog_queue_size);
			}
		});
	}
	
	public void add(TraceContext r){
		// A false result from put means the context was not queued; it is dropped, counted and
		// reported with the running total, e.g. "reqlog queue full #57".
		boolean ok = buffer.put(r);
		if (ok == false) {
			failcount++;
			long now = System.currentTimeMillis();
			if (now - last_log > ReqLogConf.reqlog_faillog_interval) {
				last_log = now;
				Logger.println("reqlog queue full #" + failcount);
			}
		}	
	}
	
	boolean bRun=true;
	public void run(){
		while(bRun){
			// Catching Throwable keeps the loop alive after any failure in get or process; that
			// context is lost, and because the exception skips r.reset it is not cleared.
			try{
				TraceContext r = buffer.get();
				process(r);
			}catch(Throwable t){
				failwrite++;
				long now = System.currentTimeMillis();
				if (now - last_write_log > ReqLogConf.reqlog_faillog_interval) {
					last_write_log = now;
					Logger.println("reqlog sink fail #" + failwrite+" "+t);
				}
			}
		}
	}
	
	private void process(TraceContext r) throws IOException {
		// In error-only mode, contexts without an error are skipped but still reset; in either
		// mode, reset runs only after the write returns normally.
		if (ReqLogConf.reqlog_error_only_enabled) {
			if (r.error != null) {
				LogTracer.logdirect(build(r));
			}
		} else {
			LogTracer.logdirect(build(r));
		}
		r.reset();
	}
	
	public static LineLog build(TraceContext x) {
		// Builds two views of the same entries: named values in linelog.fields and one text line
		// in content joined by reqlog_seperator. Most entries depend on ReqLogConf switches, and
		// several also need a non-null or non-zero value.
		char seperator = ReqLogConf.reqlog_seperator;
		StringBuffer sb = new StringBuffer();
		
		LineLog linelog = new LineLog();
		linelog.time = x.endTime;
		linelog.category = "#DirectReqLog";
		// Start time is derived as endTime minus elapsed, e.g. endTime 1000500 and elapsed 500
		// give stime=1000000; it is always the first text entry, so every later entry is prefixed
		// with the separator.
		linelog.fields.put("stime", x.endTime - x.elapsed);
		
		sb.append("stime=").append(x.endTime - x.elapsed);
		
		if (ReqLogConf.reqlog_x_etime) {
			linelog.fields.put("etime", x.endTime);
			sb.append(seperator).append("etime=").append(x.endTime);
		}
		if (ReqLogConf.reqlog_x_elapsed) {
			linelog.fields.put("elapsed.n", x.elapsed);
			sb.append(seperator).append("elapsed=").append(x.elapsed);
		}
		if (ReqLogConf.reqlog_x_url) {
			linelog.fields.put("url", x.service_name);
			sb.append(seperator).append("url=").append(x.service_name);
		}
		if (ReqLogConf.reqlog_x_full_url ) {
			// a copy: ReqLogThread may read the same context's http_url
			StringBuffer fullUrl = new StringBuffer(String.valueOf(x.http_url));
			// String.valueOf turns a null http_url into the text null; path /a with query x=1
			// gives /a?x=1, and a null query adds no question mark.
			if (x.http_query != null) {
				fullUrl.append("?").append(x.http_query);
			}
			linelog.fields.put("fullUrl", fullUrl.toString());
			sb.append(seperator).append("fullUrl=").append(fullUrl.toString());

		}
		if (ReqLogConf.reqlog_x_httphost && x.http_host != null) {
			linelog.fields.put("httphost", x.http_host);
			sb.append(seperator).append("httphost=").append(x.http_host);
		}
		if (ReqLogConf.reqlog_x_method) {
			linelog.fields.put("method", x.http_method);
			sb.append(seperator).append("method=").append(x.http_method);
		}
		if (ReqLogConf.reqlog_x_ip && x.remoteIp != 0) {
			linelog.fields.put("ip", IPUtil.toString(x.remoteIp));
			sb.append(seperator).append("ip=").append(IPUtil.toString(x.remoteIp));
		}
		if (ReqLogConf.reqlog_x_status) {
			linelog.fields.put("status", x.status);
			sb.append(seperator).append("status=").append(x.status);
		}
		if (ReqLogConf.reqlog_x_wcid && x.wclientId != 0) {
			linelog.fields.put("wclient", x.wclientId);
			linelog.fields.put("remoteAddr", x.remoteAddr);
			sb.append(seperator).append("wcid=").append(x.wclientId);
			sb.append(seperator).append("remoteAddr=").append(x.remoteAddr);
		}
		if (ReqLogConf.reqlog_x_login && x.login != null) {
			linelog.fields.put("login", x.login);
			sb.append(seperator).append("login=").append(x.login);
		}
		// errMsg is nested under the error switch, so it appears only alongside errCls, and its
		// text is cut to reqlog_value_limit.
		if (ReqLogConf.reqlog_x_error && x.error != null) {
			linelog.fields.put("errCls", x.error.className);
			sb.append(seperator).append("errCls=").append(x.error.className);
			if (ReqLogConf.reqlog_x_errormsg) {
				linelog.fields.put("errMsg",
						StringUtil.limiting(x.error.message,
								ReqLogConf.reqlog_value_limit));
				sb.append(seperator).append("errMsg=").append(
						StringUtil.limiting(x.error.message,
								ReqLogConf.reqlog_value_limit));
			}
		}
		if (ReqLogConf.reqlog_x_useragent) {
			linelog.fields.put("userAgent",
					StringUtil.limiting(x.userAgentString,
							ReqLogConf.reqlog_value_limit));
			sb.append(seperator).append("userAgent=").append(
					StringUtil.limiting(x.userAgentString,
							ReqLogConf.reqlog_value_limit));
		}
		if (ReqLogConf.reqlog_x_txid) {
			linelog.fields.put("txid", x.txid);
			sb.append(seperator).append("txid=").append(x.txid);
		}
		// gtid 가 설정되어 있을 경우, custid가 우선한다
		if (x.custid != null) {
			// The same custid value goes under the key custid when reqlog_x_custid is on,
			// otherwise under gtid when reqlog_x_gtid is on; with both off it is omitted.
			if (ReqLogConf.reqlog_x_custid) {
				linelog.fields.put("custid", x.custid);
				sb.append(seperator).append("custid=").append(x.custid);
			} else if (ReqLogConf.reqlog_x_gtid) {
				linelog.fields.put("gtid", x.custid);
				sb.append(seperator).append("gtid=").append(x.custid);
			}
		}
		if (ReqLogConf.reqlog_x_mtid && x.mtid != 0) {
			linelog.fields.put("mtid", x.mtid);
			sb.append(seperator).append("mtid=").append(x.mtid);
			if (ReqLogConf.reqlog_x_mdepth) {
				linelog.fields.put("mdepth.n", x.mdepth);
				sb.append(seperator).append("mdepth=").append(x.mdepth);
			}
		}

		// The dbc, sql, httpc and rs groups are written only when their time or count is positive,
		// so with sql_count 0 neither sqlCnt nor sqlTime appears.
		if (ReqLogConf.reqlog_x_dbc && x.dbc_time > 0) {
			linelog.fields.put("dbcTime.n", x.dbc_time);
			sb.append(seperator).append("dbcTime=").append(x.dbc_time);
		}
		if (ReqLogConf.reqlog_x_sql && x.sql_count > 0) {
			linelog.fields.put("sqlCnt.n", x.sql_count);
			linelog.fields.put("sqlTime.n", x.sql_time);
			sb.append(seperator).append("sqlCnt=").append(x.sql_count);
			sb.append(seperator).append("sqlTime=").append(x.sql_time);
		}
		if (ReqLogConf.reqlog_x_httpc && x.httpc_count > 0) {
			linelog.fields.put("httpCallCnt.n", x.httpc_count);
			linelog.fields.put("httpCallTime.n", x.httpc_time);
			sb.append(seperator).append("httpCallCnt=").append(x.httpc_count);
			sb.append(seperator).append("httpCallTime=").append(x.httpc_time);
		}
		if (ReqLogConf.reqlog_x_rs && x.rs_count > 0) {
			linelog.fields.put("rsCnt.n", x.rs_count);
			linelog.fields.put("rsTime.n", x.rs_time);
			sb.append(seperator).append("rsCnt=").append(x.rs_count);
			sb.append(seperator).append("rsTime=").append(x.rs_time);
		}
		// Headers, parameters, cookies and response headers use parallel key and value arrays.
		// Each loop runs to the key array's length, so each value array must be at least that
		// long, and only parameter values are cut to reqlog_value_limit.
		if (x.reqlog != null) {
			HttpLog reqlog = x.reqlog;
			if (reqlog.req_header_key != null) {
				int len = reqlog.req_header_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.req_header_key[i],
							reqlog.req_header_value[i]);
					sb.append(seperator).append(reqlog.req_header_key[i]).append("=").append(reqlog.req_header_value[i]);
				}
			}
			if (reqlog.req_parameter_key != null) {
				int len = reqlog.req_parameter_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.req_parameter_key[i], StringUtil.limiting(reqlog.req_parameter_value[i],
							ReqLogConf.reqlog_value_limit));
					sb.append(seperator).append(reqlog.req_parameter_key[i]).append("=")
							.append(StringUtil.limiting(reqlog.req_parameter_value[i], ReqLogConf.reqlog_value_limit));
				}
			}
			if (reqlog.req_cookie_key != null) {
				int len = reqlog.req_cookie_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.req_cookie_key[i],
							reqlog.req_cookie_value[i]);
					sb.append(seperator).append(reqlog.req_cookie_key[i]).append("=").append(reqlog.req_cookie_value[i]);
				}
			}
			if (reqlog.resp_header_key != null) {
				int len = reqlog.resp_header_key.length;
				for (int i = 0; i < len; i++) {
					linelog.fields.put(reqlog.resp_header_key[i],
							reqlog.resp_header_value[i]);
					sb.append(seperator).append(reqlog.resp_header_key[i]).append("=").append(reqlog.resp_header_value[i]);
				}
			}
		}		
		linelog.content = sb.toString();
		return linelog;
	}
	
	
}
