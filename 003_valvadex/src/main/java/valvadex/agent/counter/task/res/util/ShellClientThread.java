/*
 * Runs a configured shell command about every five seconds on one daemon thread while
 * shell_perf_enabled is set, and passes each line of its output to PluginShellPerf. getInstance
 * creates and starts that thread on first use; pluginOk holds the result for the last line
 * handled.
 */
package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.plugin.PluginShellPerf;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ShellClientThread extends Thread {

	private static ShellClientThread instance = null;

	/**
	 * Synchronized so that concurrent first calls start only one thread.
	 */
	public final static synchronized ShellClientThread getInstance() {
		if (instance == null) {
			instance = new ShellClientThread();
			instance.setDaemon(true);
			instance.setName("SysShellClient");
			instance.start();
		}
		return instance;
	}

	private ShellClientThread() {

	}

	@Override
	public void run() {
		// Configuration is loaded before the first pass; the enable flag is read again on each
		// pass, so changing it takes effect within one sleep.
		Configure.getInstance();
		while (true) {
			if (ConfSysMon.shell_perf_enabled) {
				process();
			}
			ThreadUtil.sleep(5000L);
		}
	}

	/**
	 * Output is read until the command closes it, after which the streams are closed and the
	 * process destroyed; failures are only logged.
	 */
	public void process() {
		Process proc = null;
		InputStream in = null;
		InputStream err = null;
		OutputStream out = null;
		try {
			// Split as Runtime.exec splits a command line; the error output comes in with the
			// standard output, so a command that writes much of it never blocks.
			proc = new ProcessBuilder(StringUtil.tokenizer(ConfSysMon.shell_perf_command, " \t\n\r\f"))
					.redirectErrorStream(true).start();
			in = proc.getInputStream();
			err = proc.getErrorStream();
			out = proc.getOutputStream();
			BufferedReader bin = new BufferedReader(new InputStreamReader(in));

			// The loop ends only at end of stream, so a command that keeps its output open holds
			// this thread here.
			for (String line = bin.readLine(); line != null; line = bin.readLine()) {
				parse(line);
			}

		} catch (Throwable t) {
			Logger.println("ShellPerf", 10, t.toString());
		} finally {
			FileUtil.close(in);
			FileUtil.close(out);
			FileUtil.close(err);
			try {
				if (proc != null)
					proc.destroy();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Overwritten on every line, so after a run it reflects only the last line parsed.
	 */
	public static boolean pluginOk = false;
	public static float cpu;
	public static float cpu_sys;
	public static float cpu_usr;
	public static float cpu_proc;
	public static float mem;
	public static float swap;
	public static float disk;

	private void parse(String line) {
		pluginOk = PluginShellPerf.process(line);
	}

	/**
	 * Starts the thread and keeps the JVM alive so the loop can be watched when run standalone.
	 */
	public static void main(String[] args) {
		ShellClientThread.getInstance();

		ThreadUtil.sleep(10000000L);
	}

}
