/*
 * Runs one daemon thread that repeatedly sleeps for the configured interval and then runs the
 * memory, GC and operating-system actions, each of which has its own configuration switch. The
 * thread and the host address string that the actions tag onto their packs live in a lazily
 * created instance; getInstance creates, names and starts the thread on its first call.
 */
package valvadex.perfx.java;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPerfX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class PerfXJava extends Thread {
	private static PerfXJava instance;

	/**
	 * Synchronized so that concurrent first calls start only one thread; as a daemon it does not
	 * keep the JVM alive.
	 */
	public static final synchronized PerfXJava getInstance() {
		if (instance == null) {
			instance = new PerfXJava();
			instance.setName("ValvaDex-PerfX-Memory");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		// While Java collection is disabled the loop rechecks the flag every 10 seconds; an error
		// in a cycle is printed and the loop goes on.
		while (true) {
			if (!ConfPerfX.perfx_java_enabled) {
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfPerfX.perfx_java_interval);
			try {
				process();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public String host = IPUtil.toString(SecurityMaster.getInstance().IP);

	Configure conf = Configure.getInstance();

	PerfXMemAction mem = new PerfXMemAction();
	PerfXGCAction gc = new PerfXGCAction();
	PerfXOperatingSystemAction os = new PerfXOperatingSystemAction();

	private void process() {
		if (conf.getBoolean("perfx_java_memory_enabled", true)) {
			mem.process();
		}
		if (conf.getBoolean("perfx_java_gc_enabled", true)) {
			gc.process();
		}
		if (conf.getBoolean("perfx_java_os_enabled", true)) {
			os.process();
		}
	}

	/**
	 * The node and kind names are added only when non-empty. Calling getInstance here starts the
	 * collector thread if it is not running yet.
	 */
	public static void setTagAgentInfo(TagCountPack p) {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		p.putTag("oname", secu.ONAME);
		if(StringUtil.isNotEmpty(conf.ONODE_NAME)) p.putTag("onodeName", conf.ONODE_NAME);
		if(StringUtil.isNotEmpty(conf.OKIND_NAME)) p.putTag("okindName", conf.OKIND_NAME);
		p.putTag("host_ip", getInstance().host);
		p.putTag("pid", SysJMX.getProcessPID());
	}
}
