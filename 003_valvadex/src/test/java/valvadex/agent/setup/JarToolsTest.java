/*
 * Builds a jar shaped like an agent and runs Compact, Rename and JarSize on it through the
 * stdout-capturing helper. The manifest names a premain class and a Boot-Class-Path equal to the
 * jar's own file name, and the jar holds seven small entries. Compact is checked for the entries
 * its numbered copy keeps, Rename for the rewritten Boot-Class-Path, and JarSize for the per-entry
 * sizes and total it prints.
 */
package valvadex.agent.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.util.FileUtil;

/** Compact, Rename and JarSize over a small agent-like jar. */
public class JarToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each entry's content is the ASCII bytes of its own name, so its uncompressed size equals the
	 * name's length, for example 27 for weaving/spring-boot-3.0.jar.
	 */
	private static final String[] ENTRIES = { "valvadex/agent/A.class", "META-INF/maven/valvadex/pom.xml",
			"weaving/spring-boot-3.0.jar", "weaving/spring-boot-2.1.jar", "lib1/linux/libx-linux.so",
			"lib1/aix/libx-aix.so", "lib1/common.jar" };

	private File agentJar() throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue("Premain-Class", "valvadex.agent.JavaAgent");
		mf.getMainAttributes().putValue("Boot-Class-Path", "valvadex.agent.jar");
		// The file is named to match the Boot-Class-Path value, so the first two tests can tell
		// whether that value was left alone or rewritten.
		File f = tmp.newFile("valvadex.agent.jar");
		// With a manifest, JarOutputStream writes META-INF/MANIFEST.MF as an entry first, making
		// eight entries with the seven below.
		JarOutputStream out = new JarOutputStream(new FileOutputStream(f), mf);
		for (String e : ENTRIES) {
			// putNextEntry closes the previous entry, so no explicit closeEntry is needed between
			// writes.
			out.putNextEntry(new ZipEntry(e));
			out.write(e.getBytes());
		}
		out.close();
		return f;
	}

	@Test
	public void compactDropsMavenDataAndUnwantedWeavingAndPlatformFiles() throws Exception {
		File from = agentJar();
		// The copy is written next to the source with ".1" appended; only the 3.0 weaving jar and
		// the linux native folder are requested.
		ClassSuperFinderTest.run(Compact.class, "-from", from.getPath(), "-weaving", "spring-boot-3.0", "-lib1", "linux");
		JarFile jf = new JarFile(from.getPath() + ".1");
		// Compact keeps the file name, so Boot-Class-Path is expected unchanged.
		assertEquals("valvadex.agent.jar", jf.getManifest().getMainAttributes().getValue("Boot-Class-Path"));
		assertNotNull(jf.getEntry("valvadex/agent/A.class"));
		assertNotNull(jf.getEntry("weaving/spring-boot-3.0.jar"));
		assertNotNull(jf.getEntry("lib1/linux/libx-linux.so"));
		// lib1/common.jar sits in no platform subfolder and is kept even though only linux was
		// asked for.
		assertNotNull(jf.getEntry("lib1/common.jar"));
		// Maven metadata, the unrequested weaving jar and the aix folder are all dropped.
		assertNull(jf.getEntry("META-INF/maven/valvadex/pom.xml"));
		assertNull(jf.getEntry("weaving/spring-boot-2.1.jar"));
		assertNull(jf.getEntry("lib1/aix/libx-aix.so"));
		jf.close();
		// a second run does not overwrite the first copy
		ClassSuperFinderTest.run(Compact.class, "-from", from.getPath());
		assertTrue(new File(from.getPath() + ".2").exists());
	}

	@Test
	public void renameSetsBootClassPathToTheNewName() throws Exception {
		File from = agentJar();
		File to = new File(tmp.getRoot(), "my-agent.jar");
		ClassSuperFinderTest.run(Rename.class, "-from", from.getPath(), "-to", to.getPath());
		JarFile jf = new JarFile(to);
		Attributes a = jf.getManifest().getMainAttributes();
		// Only the file name of the -to path becomes the Boot-Class-Path, not the temporary folder
		// around it.
		assertEquals("my-agent.jar", a.getValue("Boot-Class-Path"));
		assertEquals("valvadex.agent.JavaAgent", a.getValue("Premain-Class"));
		// Seven entries plus the manifest show that nothing was dropped while renaming.
		assertEquals(ENTRIES.length + 1, jf.size());
		jf.close();
	}

	@Test
	public void jarSizeTotalsTheUncompressedEntries() throws Exception {
		File jar = agentJar();
		JarFile jf = new JarFile(jar);
		// The manifest's size is read from the jar because its byte count depends on how
		// JarOutputStream wrote it.
		long total = FileUtil.readAll(jf.getInputStream(jf.getEntry("META-INF/MANIFEST.MF"))).length;
		jf.close();
		for (String e : ENTRIES) {
			total += e.length();
		}
		String out = ClassSuperFinderTest.run(JarSize.class, jar.getPath());
		assertTrue(out, out.contains(" weaving/spring-boot-3.0.jar 27\n"));
		// The summary line reports eight entries, counting the manifest, and the sum of the
		// uncompressed sizes.
		assertTrue(out, out.contains(" entry 8 size " + total + "\n"));
	}
}
