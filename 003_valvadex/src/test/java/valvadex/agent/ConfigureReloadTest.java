/*
 * Checks that Configure reads valvadex.conf from the directory named by the valvadex.home
 * property. reload returns true after the file changes and false when nothing changed; it updates
 * static settings such as ConfApdex and ConfHook and runs each registered ConfObserver once per
 * applied change. A second test starts a fresh JVM running main, so that getInstance loads the
 * file there. The property is restored after each test.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfHook;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;

public class ConfigureReloadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before a test sets the property, so that
	 * restoreHome can put back the JVM's own value or clear it.
	 */
	private final String oldHome = System.getProperty("valvadex.home");

	@After
	public void restoreHome() {
		if (oldHome == null)
			System.clearProperty("valvadex.home");
		else
			System.setProperty("valvadex.home", oldHome);
	}

	@Test
	public void reloadAppliesAChangedFileAndRunsObservers() throws Exception {
		System.setProperty("valvadex.home", tmp.getRoot().getPath());
		File file = new File(tmp.getRoot(), "valvadex.conf");
		write(file, "apdex_time_t=700\n");
		// An array so that the anonymous observer can count its runs.
		final int[] runs = { 0 };
		ConfObserver.add("ConfigureReloadTest", new Runnable() {
			public void run() {
				runs[0]++;
			}
		});
		Configure conf = new Configure(false);

		assertTrue(conf.reload());
		assertEquals(700, ConfApdex.apdex_time_t);
		// Derived from apdex_time_t: 4 * 700 = 2800.
		assertEquals(2800, ConfApdex.apdex_time_4t);
		assertEquals(1, runs[0]);
		assertFalse(conf.reload());
		// Kept so that the test can show that adding hook_method_patterns changes the hook
		// signature.
		int signature = ConfHook.getHookSignature();

		write(file, "apdex_time_t=900\nhook_method_patterns=shop.Cart.add\n");
		// Pushes the timestamp two seconds ahead so that the rewritten file does not keep the
		// previous modification time.
		file.setLastModified(file.lastModified() + 2000);
		assertTrue(conf.reload());
		assertEquals(900, ConfApdex.apdex_time_t);
		assertEquals("shop.Cart.add", ConfHook.hook_method_patterns);
		assertNotEquals(signature, ConfHook.getHookSignature());
		assertEquals(2, runs[0]);
	}

	/** Run in a JVM of its own by the test below: the settings seen right after getInstance. */
	public static void main(String[] args) {
		Configure.getInstance();
		System.out.println("apdex_time_t=" + ConfApdex.apdex_time_t);
	}

	@Test
	public void firstInstanceHasTheFileLoaded() throws Exception {
		write(new File(tmp.getRoot(), "valvadex.conf"), "apdex_time_t=700\n");
		// Runs main in a new JVM with the same class path and with valvadex.home on the command
		// line; merged stderr lets a failure's output appear in the assertion message.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dvalvadex.home=" + tmp.getRoot(), getClass().getName())
				.redirectErrorStream(true).start();
		String out = new String(FileUtil.readAll(p.getInputStream()));
		assertTrue(out, out.contains("apdex_time_t=700"));
	}

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// Written as ISO-8859-1 bytes; the texts here are ASCII, so this encoding does not alter
		// them.
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}
}
