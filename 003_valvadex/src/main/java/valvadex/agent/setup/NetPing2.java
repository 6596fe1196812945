/*
 * Runs a process that connects with the agent's configuration and, every 5 seconds, sends a
 * TagCountPack of 4000 numbered fields followed by a counter pack of fixed values. The field names
 * come from the lines of a fixed text file and are read once at startup. Configuration init, TCP
 * session allowance and the connection wait happen in that order before the endless loop.
 */
package valvadex.agent.setup;

import java.io.File;
import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class NetPing2 {

	public static void main(String[] args) {
		System.setProperty("valvadex.disabled", "true");
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(NetPing2.class);
			System.setProperty("valvadex.home", home);
		}

		Configure.getInstance();
		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED= true;

		SecurityMaster.getInstance();


		String[] fields = fields("/Users/someone/tmp/f.txt");

		System.out.println(Arrays.toString(fields));
		System.setProperty("valvadex.name", "BULK-PING-{pid}");
		Logo.print();

		long seed =  DateUtil.currentTime() ^ (((long)SysJMX.getProcessPID())<<32);
		KeyGen.setSeed(seed);


		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();


		int sleepMs = 5000;
		long lastSysTime = System.currentTimeMillis();
		while (true) {
			sleepx(sleepMs / 1000);
			// The time is floored to the 5-second boundary, and the same value stamps both packs
			// of a tick.
			long time = (DateUtil.currentTime() / sleepMs) * sleepMs;

			CounterPack1 pw = new CounterPack1();
			pw.time = time;

			pw.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			lastSysTime = DateUtil.systime();

			pw.active_tx_slice = new short[] { 10, 10, 10 };
			pw.tps = 10f;
			pw.resp_time = 100;
			pw.cpu = 50 * ConfSysMon.correction_factor_cpu;

			System.out.println(DateUtil.timestamp()+" SEND PING DATA");
			sendTag(time, fields);
			try {
				TcpRequestMgr.getInstance().logSelf(pw);
				DataPackSender.send(pw);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Returns one name per line; if readAll gives null, a single placeholder name is returned so
	 * sendTag still has a name to cycle through.
	 */
	private static String[] fields(String file) {
		byte[] b = FileUtil.readAll(new File(file));
		if (b == null)
			return new String[] { "noFieldName" };
		return StringUtil.tokenizer(new String(b), "\n");
	}

	private static void sendTag(long time, String[] fields) {
		TagCountPack p = new TagCountPack();
		p.category = "net_ping";
		p.time = time;
		p.tags.put("type", "java");

		// Names cycle through the list with the index appended, so with fields {a, b} the keys are
		// a0, b1, a2 and so on up to b3999, each mapped to its index.
		for(int i=0;i<4000;i++) {
			p.put(fields[i%fields.length]+i, i);
		}
		DataPackSender.send(p);
	}

	/**
	 * Waits at least one second, then polls every 5 ms until the epoch second is a multiple of
	 * sec.
	 */
	private static void sleepx(int sec) {
		ThreadUtil.sleep(1000);
		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now) / sec * sec) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}
}
