/*
 * Makes one logback info call under an attached trace context with txid 4242. It then waits for
 * the LogSink plugin to record the pack's category, @txid field and content. The plugin is the
 * Capture class, copied into the plugin folder of a temporary valvadex.home. tearDown deletes that
 * class, reloads the plugins, restores valvadex.home and detaches the context.
 */
package valvadex.logsink;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.AgentTransformer;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.plugin.PluginLoader;
import valvadex.agent.plugin.WrLogSinkPack;
import valvadex.agent.plugin.x.LogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.FileUtil;

/**
 * Logback (a test dependency) is loaded in a loader of its own with its Logger class put through
 * AgentTransformer; an event logged inside a transaction reaches the log sender, whose packs a
 * LogSink plugin catches before they would be sent.
 */
public class LogBackHookTest {
	/**
	 * A Vector, because the plugin adds to it from whichever thread processes packs while the test
	 * thread polls it.
	 */
	public static final List<String> seen = new Vector<String>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String home;

	public static class Capture extends LogSink {
		public void process(WrLogSinkPack p) {
			seen.add(p.getCategory() + " " + p.getField("@txid") + " " + p.getContent());
			// The pack is dropped after it is recorded, so it goes no further.
			p.drop();
		}
	}

	@After
	public void tearDown() {
		new File(tmp.getRoot(), "plugin/LogSink.class").delete();
		PluginLoader.reload();
		System.setProperty("valvadex.home", home == null ? "." : home);
		TraceContextManager.detach();
	}

	@Test
	public void logbackEventReachesTheSenderWithItsTransaction() throws Exception {
		home = System.getProperty("valvadex.home");
		System.setProperty("valvadex.home", tmp.getRoot().getPath());
		// The compiled Capture class is saved under the name LogSink.class in home/plugin, where
		// the reload below finds it.
		InputStream in = Capture.class.getResourceAsStream("LogBackHookTest$Capture.class");
		FileUtil.save(new File(tmp.newFolder("plugin"), "LogSink.class"), FileUtil.readAll(in));
		FileUtil.close(in);
		PluginLoader.reload();
		ConfLogSink.logsink_logback_enabled = true;
		ConfLogSink.logsink_trace_enabled = true;
		ConfLogSink.logsink_trace_txid_enabled = true;

		// Logback is loaded through HookedLoader so its Logger is defined from the bytes
		// AgentTransformer returns, not from the untransformed class on the test classpath.
		ClassLoader logback = new HookedLoader(getClass().getClassLoader());
		Object context = logback.loadClass("ch.qos.logback.classic.LoggerContext").getConstructor().newInstance();
		Object logger = context.getClass().getMethod("getLogger", String.class).invoke(context, "test");
		TraceContext ctx = new TraceContext(0);
		ctx.txid = 4242;
		TraceContextManager.attach(ctx);
		logger.getClass().getMethod("info", String.class).invoke(logger, "hello");

		// Polls up to 100 times at 50 ms, about five seconds, because the pack reaches the plugin
		// later than the info call returns.
		for (int i = 0; i < 100 && seen.isEmpty(); i++)
			Thread.sleep(50);
		// The expected line is the category AppLog, then txid 4242 from the attached context, then
		// the content with its level in brackets.
		assertEquals("[AppLog 4242 [INFO] hello]", seen.toString());
	}

	/** Defines logback and slf4j itself, Logger as AgentTransformer returns it. */
	static class HookedLoader extends ClassLoader {
		HookedLoader(ClassLoader parent) {
			super(parent);
		}

		/**
		 * Only logback and slf4j classes are defined here, from class bytes read through the
		 * parent's resources. Every other class is left to the parent loader.
		 */
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.startsWith("ch.qos.logback.") == false && name.startsWith("org.slf4j.") == false)
				return super.loadClass(name, resolve);
			// The per-name lock and the findLoadedClass check stop a second request from defining
			// the same class again, which defineClass would reject.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null)
					return c;
				String path = name.replace('.', '/');
				InputStream in = getParent().getResourceAsStream(path + ".class");
				byte[] b;
				try {
					b = FileUtil.readAll(in);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				} finally {
					FileUtil.close(in);
				}
				// Only the Logger class is passed through the transformer.
				if (name.equals("ch.qos.logback.classic.Logger"))
					b = transform(path, b);
				return defineClass(name, b, 0, b.length);
			}
		}

		private byte[] transform(String path, byte[] b) {
			try {
				byte[] t = AgentTransformer.getInstance().transform(this, path, null, null, b);
				// A null result means the transformer left the class unchanged, so the original
				// bytes are used.
				return t == null ? b : t;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
