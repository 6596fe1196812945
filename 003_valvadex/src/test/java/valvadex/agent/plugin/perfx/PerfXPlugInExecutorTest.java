/*
 * Builds a jar that holds only the compiled Probe class, in a perfx folder placed next to the code
 * location reported for PerfXClassLoader. It then has a fresh executor load plug-ins through its
 * private reload method and drives process with chosen timestamps. The static count is how the
 * test sees Probe's methods run, and the test expects it to end at 2.
 */
package valvadex.agent.plugin.perfx;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import valvadex.agent.api.plugin.PerfX;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * A jar in the perfx folder beside the agent's classes holds a class with a @PerfX method; the
 * executor finds it and calls it at its interval.
 */
public class PerfXPlugInExecutorTest {
	/**
	 * Starts at 0 when the class loads and is never reset, so the final assertion holds for a
	 * single run of this test in one JVM.
	 */
	public static int count;

	public static class Probe {
		@PerfX(interval = 1000)
		public void tick() {
			count++;
		}

		public void notAnnotated() {
			// Adds 100 so that any call of a method without @PerfX would push count far past the
			// expected 2.
			count += 100;
		}
	}

	@Test
	public void annotatedMethodIsFoundAndRunAtItsInterval() throws Exception {
		String agent = JarUtil.getThisJarName(PerfXClassLoader.class);
		// Everything before the last '/' of the reported location, plus "/perfx", so the folder is
		// a sibling of the last path element.
		File perfx = new File(agent.substring(0, agent.lastIndexOf('/')) + "/perfx");
		File jar = new File(perfx, "probe-test.jar");
		perfx.mkdirs();
		// The nested class's binary name, with '.' turned into '/', gives the jar entry path,
		// ending in "PerfXPlugInExecutorTest$Probe.class"; the outer class is not copied into the
		// jar.
		String entry = Probe.class.getName().replace('.', '/') + ".class";
		InputStream in = Probe.class.getClassLoader().getResourceAsStream(entry);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		try {
			out.putNextEntry(new JarEntry(entry));
			out.write(FileUtil.readAll(in));
			out.closeEntry();
		} finally {
			FileUtil.close(out);
			FileUtil.close(in);
		}
		try {
			PerfXPlugInExecutor executor = new PerfXPlugInExecutor();
			// reload is not public, so the test reaches it by reflection and calls setAccessible
			// before invoking it.
			Method reload = PerfXPlugInExecutor.class.getDeclaredMethod("reload");
			reload.setAccessible(true);
			reload.invoke(executor);
			assertEquals(1, executor.table.size());

			// tick runs at 10000 and at 11000, while 10500 is only 500 ms after the first run and
			// falls short of the 1000 ms interval; two runs give count 2.
			executor.process(10000);
			executor.process(10500);
			executor.process(11000);
			assertEquals(2, count);
		} finally {
			// The jar is deleted first because File.delete on a folder succeeds only when the
			// folder is empty.
			jar.delete();
			perfx.delete();
		}
	}
}
