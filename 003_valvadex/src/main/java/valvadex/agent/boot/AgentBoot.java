/*
 * Starts the agent in two phases. boot() runs once per JVM and loads configuration, logging,
 * weaving and the class transformer, then starts a daemon AgentBoot thread for the slower work.
 * run() resolves the name, type and port properties, waits until JVM uptime reaches
 * boot_wait_time, and opens the TCP session. It then gathers system properties and JVM arguments
 * into a ParamPack that is sent as the boot pack and kept in AgentInfo.info. Transaction, SQL and
 * HTTP-client tracing is switched off in boot() and restored in run()'s finally block, and
 * waitDone() blocks until run() sets done as its last step.
 */
package valvadex.agent.boot;

import java.lang.instrument.ClassDefinition;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.asm.weaving.WeaveMain;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.dyna.DynamicBootHook;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.stat.TimingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.trace.httpc.urlnorm.HttpcURLNormBuilder;
import valvadex.agent.trace.urlnorm.UrlNormPathTreeBuilder;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.CpuProfile;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.ParamText;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class AgentBoot extends Thread {

	/**
	 * Read only in run(): when false, the boot pack carries valvadex.boot.redefine=false.
	 */
	public static boolean can_redefine = true;

	public final static synchronized void boot(String option) {
		// The property works as a JVM-wide once-only guard together with synchronized. It is set
		// before any other work, so a boot that fails part way is never retried.
		if (System.getProperty("valvadex.boot.on") != null)
			return;
		
		//for dup call
		System.setProperty("valvadex.boot.on", "true");
		
		AgentBoot instance = new AgentBoot();

		// When the JBoss package check fails, configuration and transformer setup are skipped, but
		// the thread below still starts so that the boot pack can report valvadex.error.
		if (instance.checkOsgi()) {
			if(option != null) {
				// The JSON option is copied into system properties before conf.reload(), so values
				// given on the agent line are seen by the reload.
				ConfigValueUtil.jsonToSystemProperties(option);
			}
			
			if (System.getProperty("valvadex.home") == null) {
				String home = JarUtil.getJarLocation(AgentBoot.class);
				System.setProperty("valvadex.home", home);
			}
			
			try {
				Configure conf = Configure.getInstance();
				conf.reload();
				
				// Returning here also skips starting the boot thread, so run() never executes.
				if (conf.shutdown) {
					return;
				}
				
				// These three stay off until run() has finished or failed its session setup; its
				// finally block recomputes them.
				conf.transaction_enabled = false;
				conf.sql_enabled = false;
				conf.httpc_enabled = false;
				
				Logger.start();

				WeaveMain.load();

				if (JavaAgent.instrumentation != null)
					JavaAgent.instrumentation.addTransformer(AgentTransformer.getInstance());

				SecurityMaster.getInstance();
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// As a daemon thread it does not keep the JVM alive on its own.
		instance.setDaemon(true);
		instance.setName(ThreadUtil.getName(instance));
		instance.start();
	}

	private AgentBoot() {
	}

	public void run() {

		Configure conf = Configure.getInstance();
		System.setProperty("valvadex.enabled", "true");
		
		try {
			// Naming can block for up to was_init_wait_time while the server type is scanned, and
			// this happens before the uptime wait below.
			autoAgentNameOrPattern();

			try {
				RuntimeMXBean o = java.lang.management.ManagementFactory.getRuntimeMXBean();
				// Uptime is polled once a second. For example, with boot_wait_time 5000 and uptime
				// 1200, the loop sleeps four times and exits at about 5200.
				while (o.getUptime() < conf.boot_wait_time) {
					ThreadUtil.sleep(1000);
				}
			} catch (Throwable e) {
			}

			Configure.TCP_SESSION_ALLOWED = true;
			
			SecurityMaster secu = SecurityMaster.getInstance();
			
			if (Configure.getInstance()._enable_boot_file) {
				redefineFileClasses();
			}
			
			Logo.print();

			if (System.getProperty("valvadex.batch") == null) {
				printDebug();
			}
	
			// The PID is shifted into the upper 32 bits before the XOR, so two processes started
			// at the same nanosecond still get different seeds.
			long seed = System.nanoTime() ^ (((long) SysJMX.getProcessPID()) << 32);
			KeyGen.setSeed(seed);

			TcpRequestMgr.getInstance();
			TcpSession.getInstance().waitForConnection();
			DataTextAgent.getInstance().add(TextPack.ONAME, secu.OID, secu.ONAME);
		} finally {
			// Each flag becomes true only when the master enabled switch is on and its own key is
			// not false, with a default of true. Because this runs in finally, tracing is restored
			// even if naming or connecting throws.
			conf.transaction_enabled = conf.enabled && conf.getBoolean("transaction_enabled", true);
			conf.sql_enabled = conf.enabled && conf.getBoolean("sql_enabled", true);
			conf.httpc_enabled = conf.enabled && conf.getBoolean("httpc_enabled", true);
		}

		Logger.println("AgentBoot", "Counter collector start");
		CounterExecutingManager.getInstance();
		TimingSender.startInstance();

		if (checkOsgi()) {
			new DynamicBootHook().run();
		}
		if (ConfDebug.debug_cpu_enabled) {
			CpuProfile.getInstance();
		}

		Properties sysProp = System.getProperties();
		ParamPack param = new ParamPack();
		// copy() skips keys that are absent, so the pack holds only properties that are actually
		// set.
		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");
		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");
		copy(sysProp, param, "file.encoding");
		copy(sysProp, param, "user.country");
		copy(sysProp, param, "user.timezone");
		copy(sysProp, param, "user.language");
		copy(sysProp, param, "user.home");
		copy(sysProp, param, "user.dir");
		copy(sysProp, param, "catalina.base");
		copy(sysProp, param, "jboss.server.base.dir");
		copy(sysProp, param, "valvadex.jboss.version");
		copy(sysProp, param, "valvadex.undertow.version");
		copy(sysProp, param, "valvadex.jvm.cmd");
		copy(sysProp, param, "valvadex.error");
		copy(sysProp, param, "jboss.modules.system.pkgs");

		RuntimeMXBean rmx = java.lang.management.ManagementFactory.getRuntimeMXBean();

		List<String> cmdArgs = rmx.getInputArguments();
		for (int i = 0; i < cmdArgs.size(); i++) {
			final String x = cmdArgs.get(i);
			// The first four characters become the key. For example, "-Xmx512m" becomes
			// "-Xmx"="512m" and "-Xss1m" becomes "-Xss"="1m".
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			}
		}

		if (pre_main_start)
			param.put("valvadex.boot.start", "premain");
		else
			param.put("valvadex.boot.start", "agentmain");

		if (can_redefine == false) {
			param.put("valvadex.boot.redefine", "false");
		}

		param.put("java.name", rmx.getName());
		param.put("java.start", DateUtil.timestamp(rmx.getStartTime()));
		param.put("uptime", "GMT-" + DateUtil.timestamp(SysJMX.getUptime()).toString());

		// These valvadex.* values are copied only now, after autoAgentNameOrPattern and the
		// connection, so they carry the name, type, port and pid resolved there.
		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.home");
		copy(sysProp, param, "valvadex.ip");
		copy(sysProp, param, "valvadex.port");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.name");
		param.put("valvadex.version", Version.getFullVersion());
		copy(sysProp, param, "valvadex.type");

		KubeUtil.loadContainerId();
		if (KubeUtil.container_id != null) {
			System.setProperty("valvadex.container", KubeUtil.container_id);
			param.put("valvadex.container", KubeUtil.container_id);
		}

		CloudPlatformHelper.update(param);
		
		// The pack is sent before AgentInfo.info is assigned.
		DataPackSender.sendBoot(param);

		AgentInfo.info = param;
		Logger.println(param.toFormatString());

		// Class.forName loads these classes now, so the registered transformer sees them at
		// startup. A missing class is only logged.
		hookHttpURLConnection();

		if (Configure.getInstance().trace_normalize_enabled) {
			// time1 is JVM start time plus boot_scan_wait_time, and time2 is ten seconds from now;
			// the later one wins. For example, if the JVM started 60 s ago and the wait is 30 s,
			// time1 lies 30 s in the past, so time2 is used.
			long time1 = System.currentTimeMillis() - rmx.getUptime() + conf.boot_scan_wait_time;
			long time2 = System.currentTimeMillis() + 10 * 1000L;

			UrlNormPathTreeBuilder.start(Math.max(time1, time2));
		}

		if (Configure.getInstance().trace_httpc_normalize_enabled) {
			HttpcURLNormBuilder.start();
		}

		threadHook();

		// done is set last, so waitDone() returns only after every step above, including the
		// thread hook.
		done = true;
	}

	/**
	 * volatile so that the polling in waitDone() on another thread sees the write from run().
	 */
	public static volatile boolean done = false;

	public static boolean pre_main_start;
	
	/**
	 * Prints only settings that differ from normal, namely micro mode on or a hook flag off. run()
	 * skips it when valvadex.batch is set.
	 */
	private void printDebug() {
		Configure conf = Configure.getInstance();
		if(conf.VALVADEX_MICRO_ENABLED) {
			System.out.println(AnsiPrint.green("valvadex.micro.enabled = true"));
		}
		if(!ConfHook._enable_asm_http) {
			System.out.println(AnsiPrint.green("_enable_asm_http = false"));			
		}
		if(!ConfHook._enable_asm_nonhttp) {
			System.out.println(AnsiPrint.green("_enable_asm_nonhttp = false"));			
		}
		if(!ConfHook._enable_asm_jdbc) {
			System.out.println(AnsiPrint.green("_enable_asm_jdbc = false"));			
		}
		if(!ConfHook._enable_asm_method) {
			System.out.println(AnsiPrint.green("_enable_asm_method = false"));			
		}
		if(!ConfHook._enable_asm_etc) {
			System.out.println(AnsiPrint.green("_enable_asm_etc = false"));			
		}		
		if(!ConfHook._enable_asm_async) {
			System.out.println(AnsiPrint.green("_enable_asm_async = false"));			
		}
		if(!ConfHook._enable_emb_httpc) {
			System.out.println(AnsiPrint.green("_enable_emb_httpc = false"));			
		}
		if(!ConfHook._enable_emb_tools) {
			System.out.println(AnsiPrint.green("_enable_emb_tools = false"));			
		}
		if(!conf._enable_boot_file) {
			System.out.println(AnsiPrint.green("_enable_boot_file = false"));			
		}	
	}

	/**
	 * Picks valvadex.name, valvadex.type and valvadex.port. An explicit oname (cleared when auto naming
	 * is on) or auto naming skips all of this.
	 */
	private void autoAgentNameOrPattern() {
		Configure conf = Configure.getInstance();
		String oname = System.getProperty("valvadex.oname");
		if (StringUtil.isNotEmpty(oname)) {
			if (conf.auto_oname_enabled) {
				System.setProperty("valvadex.oname", "");
			}
			return;
		}
		if (conf.auto_oname_enabled) {
			return;
		}

		int type = 0;
		// A configured object_name overrides any valvadex.name property.
		if (StringUtil.isNotEmpty(conf.object_name)) {
			System.setProperty("valvadex.name", conf.object_name);
		}

		// For MSA
		if (conf.VALVADEX_MICRO_ENABLED) {
			if (System.getProperty("valvadex.name") == null) {
				System.setProperty("valvadex.name", "{okind}-{ip2}-{ip3}");
			}
			return;
		}
	
		String reserved = System.getProperty("valvadex.name");
		// A name with no "{" is literal and needs no resolution. This return also skips setting
		// valvadex.pid at the end.
		if (reserved != null && reserved.indexOf("{") < 0) {
			return;
		}
		

		if (conf._enable_boot_scan) {
			// 타입을 찾을 때까지 was_init_wait_time 동안 반복 탐지
			do {
				if (type != 0) {
					break;
				}
				// The loop runs at least once and sleeps 3 s after each try, even a successful
				// one. It stops once a type is found or uptime passes was_init_wait_time; type 0
				// means nothing matched.
				type = ProcessTypeDetector.findType();
				ThreadUtil.sleep(3000);

			} while (SysJMX.getUptime() < conf.was_init_wait_time);
		}
		// Type 0, when nothing is detected, maps to the JAVA field's name.
		System.setProperty("valvadex.type", JavaTypeEnum.values.get(type));
		// valvadex.ip는 취득하지 않음.

		switch (type) {
		// These types skip the port search, so unless valvadex.port was given they end up with the
		// pid pattern below. JEUS instead goes to jeusNamePattern.
		case JavaTypeEnum.JETTY: // jetty
		case JavaTypeEnum.JEUS: // jeus
		case JavaTypeEnum.WEBSPHERE: // websphere
		case JavaTypeEnum.UNDERTOW: // undertow
		case JavaTypeEnum.PLAY: // play
		case JavaTypeEnum.AKKA_HTTP: // akka
			break;
		default:
			if (conf._enable_boot_scan && isRequiredSearchingServicePort()) {
				searchPort(type);
			}
			break;
		}

		// Without boot scanning, any name reaching this point, including a configured "{...}"
		// pattern, is replaced by the pid pattern.
		if (!conf._enable_boot_scan) {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");

		} else if (System.getProperty("valvadex.name") == null) {
			switch (type) {
			case JavaTypeEnum.JEUS: // jeus
				AgentBoot.this.jeusNamePattern();
				break;

			default:
				// If a positive port was found or given, the port pattern is used; otherwise the
				// pid pattern is used.
				if (CastUtil.cint(System.getProperty("valvadex.port", "0")) > 0) {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}");

				} else {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
				}
				break;
			}
		}
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
	}

	private void redefineFileClasses() {
		if (JavaAgent.instrumentation == null)
			return;

		Class loadedClasses[] = JavaAgent.instrumentation.getAllLoadedClasses();
		int done = 0;
		for (Class c : loadedClasses) {
			if (c.getName().equals("java.io.FileInputStream") || c.getName().equals("java.io.FileOutputStream")) {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					AsyncRunner.getInstance().add(null, c.getName().replace('.', '/'), body);
					done++;
					// Only FileInputStream and FileOutputStream match, so the scan ends as soon as
					// both have been queued.
					if (done == 2) {
						return;
					}
				}
			}
		}
	}

	// 자동으로 port 검색이 필요한 경우 true를 반환함.
	public boolean isRequiredSearchingServicePort() {
		// A search is needed only when no port is set or it is 0, and the name is absent or uses
		// {port}. For example, "{type}-{port}" gives true and "{type}-{pid}" gives false.
		boolean ok = CastUtil.cint(System.getProperty("valvadex.port", "0")) == 0;
		if (!ok)
			return false;
		String name = System.getProperty("valvadex.name");
		if (name == null) {
			return true;
		}
		ParamText p = new ParamText(name, "{", "}");
		List<String> keyList = p.getKeyList();
		for (int i = 0; i < keyList.size(); i++) {
			if ("port".equals(keyList.get(i))) {
				return true;
			}
		}
		return false;
	}

	public void jeusNamePattern() {
		String cmd = System.getProperty("sun.java.command", "");
		if (cmd.indexOf("jeus.server.ServerBootstrapper") >= 0) {
			// For a command with "-server ms1", the server value becomes a literal suffix:
			// "{type}-{ip2}-{ip3}-ms1".
			ShellArg arg = new ShellArg(StringUtil.tokenizer(cmd, " "));
			String server = arg.get("-server");
			if (server != null) {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-" + server);
			} else {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
			}

		} else {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{cmd1}");
		}
	}

	/**
	 * Up to three tries 10 s apart. A final 0 is still stored; only a negative result leaves
	 * valvadex.port unset.
	 */
	public void searchPort(int type) {
		int port = 0;
		// A negative result also ends the loop at once, without the 10 s sleep.
		for (int i = 0; i < 3 && port == 0; i++) {
			port = ServicePortFinder.search(type);
			if (port == 0) {
				ThreadUtil.sleep(1000 * 10);
			}
		}
		if (port >= 0) {
			System.setProperty("valvadex.port", Integer.toString(port));
		}
	}

	/**
	 * False when jboss.modules.system.pkgs is set but lacks "valvadex"; the error is also saved as a
	 * property so it reaches the boot pack.
	 */
	private boolean checkOsgi() {
		String s = System.getProperty("jboss.modules.system.pkgs");
		if (s != null && s.indexOf("valvadex") < 0) {
			System.setProperty("valvadex.error", "please check -Djboss.modules.system.pkgs in JBOSS");

			Logger.println("A159", 10, "can't find 'valvadex' in -Djboss.modules.system.pkgs");

			return false;
		}
		return true;
	}

	private static void copy(Properties sysp, ParamPack map, String key) {
		if (sysp.containsKey(key)) {
			map.put(key, sysp.getProperty(key));
		}
	}

	private static void hookHttpURLConnection() {
		if (ConfHook.hook_HttpURLConnection_startup_enabled) {
			try {
				Class.forName("sun.net.www.protocol.http.HttpURLConnection");
			} catch (ClassNotFoundException e) {

				Logger.println("Redefine HttpURLConnection on startup", e);
			}
		}
		if (ConfHook.hook_HttpURLConnection_weblogic_startup_enabled) {
			try {
				Class.forName("weblogic.net.http.HttpURLConnection");
			} catch (ClassNotFoundException e) {

				Logger.println("Redefine weblogic HttpURLConnection on startup", e);
			}
		}
	}

	private static void threadHook() {
		if (ConfHook.trace_thread_start_enabled) {
			try {
				Logger.println("Thread Trace Enabled");
				Class c = Thread.class;
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					// Redefining Thread with its current bytecode hands that bytecode to the
					// registered transformers. Any failure is silently ignored.
					JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, body));
				}
			} catch (Throwable e) {
			}
		}

	}

	public static void waitDone() {
		// Polls every 100 ms until run() reaches its final statement.
		while (done == false) {
			ThreadUtil.sleep(100);
		}
	}

}
