/*
 * Loads plugins from the plugin folder under a temporary valvadex.home and calls them through the
 * Plugin* entry points. install copies a nested class's compiled bytes to <Type>.class and reloads
 * the loader. Each plugin records what it saw in calls or changes the object it was given. setUp
 * redirects valvadex.home, and tearDown deletes the plugin files, reloads so no plugin stays
 * loaded, and restores the property.
 */
package valvadex.agent.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.api.trace.Request;
import valvadex.agent.plugin.x.ActionScript;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.plugin.x.LogSink;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.FileUtil;

/**
 * Plugins are dropped into ${valvadex.home}/plugin as <Type>.class, here the compiled bytes of the
 * nested classes below, which the loader defines again in a loader of its own.
 */
public class PluginTest {
	/**
	 * Plugin invocations append here; setUp clears it so each test sees only its own calls.
	 */
	public static final List<String> calls = new Vector<String>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String home;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// The previous valvadex.home is kept so tearDown can restore it, or clear it when it was
		// unset.
		home = System.getProperty("valvadex.home");
		System.setProperty("valvadex.home", tmp.getRoot().getPath());
		dir = tmp.newFolder("plugin");
		calls.clear();
	}

	@After
	public void tearDown() {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		// Reloading after the files are gone leaves no plugin loaded for the next test.
		PluginLoader.reload();
		if (home == null)
			System.clearProperty("valvadex.home");
		else
			System.setProperty("valvadex.home", home);
	}

	public static class ActionV1 extends ActionScript {
		public void process(String param, String selection) {
			calls.add("v1 " + param + " " + selection);
		}
	}

	public static class ActionV2 extends ActionScript {
		public void process(String param, String selection) {
			calls.add("v2 " + param + " " + selection);
		}
	}

	public static class Start extends HttpServiceStart {
		public void process(WrContext ctx, WrRequest req, WrResponse res) {
			calls.add(ctx.getService() + " " + req.getRequestURI() + " " + res.getStatus());
			ctx.setService("/renamed");
		}
	}

	public static class DropSecrets extends LogSink {
		public void process(WrLogSinkPack p) {
			if (p.getContent().contains("secret"))
				p.drop();
			else
				p.setTag("seen", "yes");
		}
	}

	@Test
	public void loaderPicksUpAPluginAndReloadsItWhenChangedAndUnloadsItWhenRemoved() throws Exception {
		File f = install("ActionScript", ActionV1.class);
		PluginActionScript.process("restart.sh", "95.00");

		install("ActionScript", ActionV2.class);
		// The timestamp is moved 5 s ahead so the rewritten file has a newer modification time
		// than the loaded one.
		f.setLastModified(f.lastModified() + 5000);
		PluginLoader.reload();
		PluginActionScript.process("restart.sh", "96.00");

		f.delete();
		PluginLoader.reload();
		PluginActionScript.process("restart.sh", "97.00");

		// After the file is deleted the third call records nothing, so only the v1 and v2 calls
		// appear.
		assertEquals("[v1 restart.sh 95.00, v2 restart.sh 96.00]", calls.toString());
	}

	@Test
	public void httpServiceStartGetsTheWrappedContextAndRequest() throws Exception {
		install("HttpServiceStart", Start.class);
		TraceContext ctx = new TraceContext(0);
		ctx.service_name = "/hello";
		Request req = (Request) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Request.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// The proxy answers getRequestURI only; every other Request method returns
						// null.
						return m.getName().equals("getRequestURI") ? "/hello?x" : null;
					}
				});

		// The response is null, and the plugin sees its status as 0.
		PluginHttpServiceStart.process(ctx, req, null);

		assertEquals("[/hello /hello?x 0]", calls.toString());
		// setService on the wrapped context changes the traced context's service_name.
		assertEquals("/renamed", ctx.service_name);
	}

	@Test
	public void logSinkPluginDropsAPack() throws Exception {
		install("LogSink", DropSecrets.class);
		LogSinkPack secret = new LogSinkPack();
		secret.content = "password: secret";
		LogSinkPack plain = new LogSinkPack();
		plain.content = "started";

		PluginLogSink.process(secret);
		PluginLogSink.process(plain);

		// The plugin's drop marks the pack with secret content, and the other pack gets the tag
		// instead.
		assertTrue(secret.dropped);
		assertFalse(plain.dropped);
		assertEquals("yes", plain.tags.getText("seen"));
	}

	/** Copies the compiled class to plugin/<type>.class and has the loader look at once. */
	private File install(String type, Class<?> c) throws Exception {
		// The resource name is the binary name after the last dot, such as
		// PluginTest$ActionV1.class, looked up relative to the class's own package.
		InputStream in = c.getResourceAsStream(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class");
		File f = new File(dir, type + ".class");
		try {
			FileUtil.save(f, FileUtil.readAll(in));
		} finally {
			FileUtil.close(in);
		}
		// Reloads right away so the plugin is in place before the caller uses it.
		PluginLoader.reload();
		return f;
	}
}
