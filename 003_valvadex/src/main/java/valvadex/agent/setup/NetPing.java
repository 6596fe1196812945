/*
 * Runs as a stand-alone process that connects with the agent's configuration and, at each aligned
 * interval, sends a counter pack of fixed values while also logging it through the TCP request
 * manager. Init must finish and TCP sessions must be allowed before the session waits for a
 * connection; the send loop never ends.
 */
package valvadex.agent.setup;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class NetPing {

	public static void main(String[] args) {
		// Both properties are set before Configure.getInstance so its init sees them;
		// valvadex.home defaults to the directory of the jar holding this class.
		System.setProperty("valvadex.disabled", "true");
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(NetPing.class);
			System.setProperty("valvadex.home", home);
		}

		Configure conf = Configure.getInstance();
		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED= true;

		SecurityMaster.getInstance();

		System.setProperty("valvadex.name", "NET-PING-{pid}");
		Logo.print();

		// Putting the process id in the high 32 bits and XOR-ing it with the time gives each
		// process its own seed.
		long seed =  DateUtil.currentTime() ^ (((long)SysJMX.getProcessPID())<<32);
		KeyGen.setSeed(seed);


		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();


		// The interval is at least 5000 ms.
		int sleepMs = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;
		long lastSysTime = System.currentTimeMillis();
		while (true) {
			sleepx(sleepMs / 1000);
			// The time is floored to the interval, e.g. 12345678 with 5000 gives 12345000.
			long time = (DateUtil.currentTime() / sleepMs) * sleepMs;

			CounterPack1 pw = new CounterPack1();
			pw.time = time;

			// Elapsed seconds since the last send, rounded: 4500 ms gives 4 and 4501 gives 5.
			pw.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			lastSysTime = DateUtil.systime();

			pw.active_tx_slice = new short[] { 10, 10, 10 };
			pw.tps = 10f;
			pw.resp_time = 100;
			pw.cpu = 50 * ConfSysMon.correction_factor_cpu;

			System.out.println(DateUtil.timestamp()+" SEND PING DATA");
			try {
				TcpRequestMgr.getInstance().logSelf(pw);
				DataPackSender.send(pw);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Sleeps at least one second, then polls every 5 ms until the current epoch second is a
	 * multiple of sec, so with sec 5 sends land on :00, :05, :10 and so on.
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
