package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.RequestQueue;

/**
 * One daemon worker for jobs that must not run on the caller's thread: redefining classes handed
 * over by AgentBoot and AgentTransformer (JDK classes that are only hooked once they are loaded,
 * so the hooks see them through redefineClasses with classBeingRedefined set), and plain
 * Runnables. A failing job is logged and the worker goes on.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	/**
	 * Synchronized so only one worker is ever created and started.
	 */
	public static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setName(AsyncRunner.class.getName());
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private static class Hook {
		ClassLoader loader;
		String classNameSlash;
		byte[] body;

		Hook(ClassLoader loader, String classNameSlash, byte[] body) {
			this.loader = loader;
			this.classNameSlash = classNameSlash;
			this.body = body;
		}
	}

	/**
	 * Bounded at 1024. A put that returns false is logged as full and the job is dropped.
	 */
	private RequestQueue<Object> queue = new RequestQueue<Object>(1024);

	/**
	 * The class is redefined from body once it can be found through loader (null for the boot
	 * loader). Called while the class is still being loaded, so the worker waits for that to end.
	 */
	public void add(ClassLoader loader, String classNameSlash, byte[] body) {
		if (queue.put(new Hook(loader, classNameSlash, body)) == false)
			Logger.println("AsyncRunner", 10, "queue full, not redefined: " + classNameSlash);
	}

	public void add(Runnable job) {
		if (queue.put(job) == false)
			Logger.println("AsyncRunner", 10, "queue full, job dropped: " + job);
	}

	public void run() {
		while (true) {
			Object job = queue.get();
			try {
				if (job instanceof Hook) {
					redefine((Hook) job);
				} else if (job instanceof Runnable) {
					((Runnable) job).run();
				}
			} catch (Throwable t) {
				Logger.println("AsyncRunner", 10, "async job failed: " + job, t);
			}
		}
	}

	private void redefine(Hook h) throws Exception {
		// Without instrumentation a hook cannot be applied and is dropped without a log.
		if (JavaAgent.instrumentation == null)
			return;
		// initialize false: this thread only looks the class up and runs no static initializer.
		Class c = Class.forName(h.classNameSlash.replace('/', '.'), false, h.loader);
		JavaAgent.instrumentation.redefineClasses(new ClassDefinition(c, h.body));
		Logger.println("AsyncRunner", "redefined " + h.classNameSlash);
	}
}
