/*
 * Runs plugin methods from the perfx jars on a timer in one background daemon thread. At startup,
 * reload loads each public class through PerfXClassLoader and makes one instance per class. It
 * then stores every method marked with the PerfX annotation as an Invocation with its interval.
 * The loop then wakes each second and, while plugins are enabled, runs every invocation whose
 * interval has passed. An invocation that keeps failing is dropped.
 */
package valvadex.agent.plugin.perfx;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.plugin.PerfX;
import valvadex.agent.conf.ConfPerfX;
import valvadex.util.AnsiPrint;
import valvadex.util.StringEnumer;
import valvadex.util.ThreadUtil;

public class PerfXPlugInExecutor extends Thread {

	private static PerfXPlugInExecutor instance = null;

	/**
	 * The first call creates the thread, names it, marks it as a daemon so it does not keep the
	 * JVM alive, and starts it.
	 */
	public static final synchronized PerfXPlugInExecutor getInstance() {
		if (instance == null) {
			instance = new PerfXPlugInExecutor();
			instance.setName("ValvaDex-PerfX-Executor");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Filled only by reload on this thread before the timer loop starts.
	 */
	public ArrayList<Invocation> table = new ArrayList<Invocation>();

	public void run() {
		reload();
		while (true) {
			ThreadUtil.sleep(1000);
			try {
				if (ConfPerfX.perfx_plugin_enabled && table.size() > 0) {
					// 1초에 호출합니다.
					process(System.currentTimeMillis() / 1000 * 1000);
				}
			} catch (Throwable t) {
				Logger.println("perfx-plugin", 60, t);
			}
		}
	}

	public void process(long time) {
		for (Invocation perfxMethod : table) {
			try {
				// A method that has failed six times is never run again.
				if (perfxMethod.fail > 5) {
					continue;
				}

				// last_exe_time starts at 0, so each method runs on its first pass. With interval
				// 5000 and last run 10000, time 14000 is skipped and 15000 runs.
				if (time < perfxMethod.last_exe_time + perfxMethod.interval) {
					continue;
				}
				// Set before the call, so a failing method still waits a full interval before its
				// next try.
				perfxMethod.last_exe_time = time;

				perfxMethod.process();
			} catch (Throwable t) {
				perfxMethod.fail++;
				Logger.println("perfx-plugin-exec", 10, t);
			}
		}
	}

	protected static class Invocation {
		Object object;
		Method method;
		long interval;
		int fail;
		long last_exe_time;
		public String methodName;

		public Invocation(Object object, Method method, long interval) {
			this.object = object;
			this.method = method;
			this.interval = interval;
			this.methodName = method.toString();
		}

		public void process() throws Throwable {
			// No arguments are passed, so annotated methods must take no parameters; a mismatch is
			// thrown and counted as a failure.
			method.invoke(object);
		}
	}

	Configure conf = Configure.getInstance();

	private void reload() {
		try {
			ClassLoader loader = PerfXClassLoader.getLoader();
			if (loader == null)
				return;

			StringEnumer en = PerfXClassLoader.getClassNames().elements();
			while (en.hasMoreElements()) {
				try {
					// Loads the class without initializing it.
					Class<?> c = Class.forName(en.nextString(), false, loader);
					if (Modifier.isPublic(c.getModifiers()) == false) {
						continue;
					}

					Object target = null;
					Method[] m = c.getDeclaredMethods();
					for (int i = 0; i < m.length; i++) {
						PerfX cntAn = m[i].getAnnotation(PerfX.class);
						if (cntAn == null) {
							continue;
						}
						int interval = cntAn.interval();
						// One instance per class is shared by all of its annotated methods;
						// creating it needs an accessible no-argument constructor.
						if (target == null) {
							target = c.newInstance();
						}
						table.add(new Invocation(target, m[i], interval));
						Logger.println("perfx-plugin loaded " + AnsiPrint.green(m[i]) + " interval=" + interval);
					}

				} catch (Throwable t) {
					Logger.println("perfx-plugin-init" + t + "\n" + ThreadUtil.getStackTrace(t));
				}
			}
		} catch (Throwable t) {
			Logger.println("perfx-plugin-load", t.toString());
		}
	}

}
