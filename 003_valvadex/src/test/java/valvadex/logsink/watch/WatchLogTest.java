package valvadex.logsink.watch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.LogSinkPack;

/**
 * Without a collection server (the session is not allowed in tests) the sender holds the first
 * pack and queues the others, so the queue grows by one for each pack sent.
 */
public class WatchLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newMatchingLineIsSentAndOtherLinesAreNot() throws Exception {
		TcpRequestMgr sender = TcpRequestMgr.getInstance();
		int held = sender.getSizeQue1();
		DataPackSender.send(new LogSinkPack());
		// The test waits up to 2 s for the queue to fall back to its size before the send, so
		// later counts start from a settled value.
		for (int i = 0; i < 40 && sender.getSizeQue1() > held; i++)
			Thread.sleep(50);

		File file = tmp.newFile("app.log");
		// This line exists before activate, so it is never sent.
		append(file, "ERROR before the watch started\n");
		WatchLog watch = new WatchLog("app");
		watch.config("app", file);
		watch.words = new String[] { "ERROR" };
		// A zero interval lets every process call read the file at once.
		watch.check_interval = 0;
		watch.activate();
		// The baseline is taken after activate, so only lines appended later can change it.
		int queued = sender.getSizeQue1();

		append(file, "INFO all fine\n");
		watch.process();
		assertEquals(queued, sender.getSizeQue1());

		append(file, "ERROR disk full\n");
		watch.process();
		assertEquals(queued + 1, sender.getSizeQue1());
	}

	private static void append(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f, true);
		w.write(text);
		w.close();
	}
}
