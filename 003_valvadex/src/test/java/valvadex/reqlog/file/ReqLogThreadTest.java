package valvadex.reqlog.file;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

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
		assertEquals("stime=10000|etime=10500|elapsed=500|url=/orders|fullUrl=http://shop/orders?page=2|method=GET"
				+ "|status=200|txid=77\n", FileUtil.load(f, "UTF-8"));
	}
}
