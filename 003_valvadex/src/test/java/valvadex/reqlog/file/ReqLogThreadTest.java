/*
 * Checks the request log file: one line of name=value fields joined by |. The first test builds
 * the line from a trace context filled by hand. The second builds it from an HTTP transaction run
 * through TxTrace with a cookie field configured. Each test points ReqLogConf at a temporary
 * folder and polls until the file is not empty, because the line is written after add returns.
 */
package valvadex.reqlog.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.HttpStub;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.reqlog.ReqLogConf;
import valvadex.reqlog.sink.ReqLogSinkThread;
import valvadex.util.FileUtil;

public class ReqLogThreadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void finishedRequestIsWrittenAsOneLine() throws Exception {
		ReqLogConf.reqlog_base = tmp.getRoot().getPath();
		ReqLogConf.reqlog_file = "reqlog.log";
		ReqLogConf.reqlog_x_useragent = false;
		TraceContext ctx = new TraceContext(0);
		ctx.endTime = 10500;
		ctx.elapsed = 500;
		ctx.service_name = "/orders";
		ctx.http_url = new StringBuffer("http://shop/orders");
		ctx.http_query = "page=2";
		ctx.http_method = "GET";
		ctx.status = 200;
		ctx.txid = 77;

		// the log sink's request log reads the same context first
		ReqLogSinkThread.getInstance().add(ctx);
		Thread.sleep(200);
		ReqLogThread.getInstance().add(ctx);

		File f = new File(tmp.getRoot(), "reqlog.log");
		for (int i = 0; i < 100 && f.length() == 0; i++)
			Thread.sleep(50);
		// stime 10000 is endTime 10500 minus elapsed 500, and fullUrl joins http_url and
		// http_query with a ?.
		assertEquals("stime=10000|etime=10500|elapsed=500|url=/orders|fullUrl=http://shop/orders?page=2|method=GET"
				+ "|status=200|txid=77\n", FileUtil.load(f, "UTF-8"));
	}

	@Test
	public void requestWithoutCookiesIsWrittenWithItsCookieFieldEmpty() throws Exception {
		// The configuration is reloaded here and again in finally, around the static ReqLogConf
		// changes made below.
		Configure.getInstance().reload();
		ReqLogConf.reqlog_base = tmp.getRoot().getPath();
		ReqLogConf.reqlog_file = "cookie.log";
		ReqLogConf.reqlog_cookie = new String[] { "sess" };
		ReqLogConf._reqlog_has_httpreq = true;
		ReqLogConf.reqlog_enabled = true;
		ReqLogConf.reqlog_file_enabled = true;
		try {
			TxTrace.endHttpTx(TxTrace.startHttpTx(new HttpStub.Req("/orders"), new HttpStub.Res(200)), null);
			File f = new File(tmp.getRoot(), "cookie.log");
			for (int i = 0; i < 100 && f.length() == 0; i++)
				Thread.sleep(50);
			// A configured cookie that the request lacks is written as sess=null at the end of the
			// line. The file text is passed as the failure message.
			assertTrue(FileUtil.load(f, "UTF-8"), FileUtil.load(f, "UTF-8").endsWith("|sess=null\n"));
		} finally {
			Configure.getInstance().reload();
		}
	}
}
