package valvadex.agent.counter.task;

import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.ParamPack;

/**
 * Keeps the agent's boot information (set by AgentBoot once it was sent) and sends it again
 * whenever the session to the collection server was made anew, so a server that restarted knows
 * the agent's JVM again. Also drives the scan of the application's library versions
 * (ComponentsVersions, which spaces its scans itself).
 */
public class AgentInfo implements ICounterTask {
	public static ParamPack info;

	private int lastPort = 0;

	public void process(CounterPack1 p) {
		int port = TcpSession.connection_localport;
		// Port 0 means there is no connection yet, and a changed local port means a new session.
		if (port != 0 && port != lastPort) {
			// The first connection seen is the one the boot information went out on.
			if (lastPort != 0 && info != null) {
				DataPackSender.sendBoot(info);
			}
			// The port is remembered even while info is null, so setting info later does not
			// resend on the same session.
			lastPort = port;
		}
		ComponentsVersions.search();
	}
}
