package valvadex.agent.asm;

import java.io.InputStream;

import valvadex.agent.AgentTransformer;
import valvadex.agent.ClassDesc;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.util.FileUtil;

/**
 * JDK classes can only be hooked under the agent, so tests put a hook into a subclass that declares
 * the hooked methods, transformed as if it were the JDK class asName, and load it apart.
 */
public class Hooked {

	/**
	 * Returns c's class with its bytes run through asm as though it were asName, defined in a new
	 * loader under c's loader.
	 */
	public static Class<?> load(Class<?> c, IASM asm, String asName) throws Exception {
		final String name = c.getName();
		ClassLoader parent = c.getClassLoader();
		InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class");
		ClassReader cr = new ClassReader(FileUtil.readAll(in));
		FileUtil.close(in);
		ClassDesc desc = new ClassDesc();
		// The class file's major version, at byte offset 6.
		desc.version = cr.readUnsignedShort(6);
		desc.name = cr.getClassName();
		desc.superName = cr.getSuperName();
		desc.interfaces = cr.getInterfaces();
		// Holds the loader while the writer is made and the hook runs; it is cleared afterwards.
		AgentTransformer.hookingCtx.set(parent);
		ClassWriter cw = AgentTransformer.getClassWriter(desc);
		// EXPAND_FRAMES hands the hook expanded stack map frames.
		cr.accept(asm.transform(cw, asName, desc), ClassReader.EXPAND_FRAMES);
		AgentTransformer.hookingCtx.set(null);
		final byte[] b = cw.toByteArray();
		// Only the named class is defined here; every other class comes from the parent.
		return new ClassLoader(parent) {
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				if (n.equals(name) == false)
					return super.loadClass(n, resolve);
				Class<?> l = findLoadedClass(n);
				return l != null ? l : defineClass(n, b, 0, b.length);
			}
		}.loadClass(name);
	}
}
