package valvadex.agent.asm;

import java.io.InputStream;
import java.util.HashMap;

import valvadex.agent.AgentTransformer;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;

/**
 * A ClassWriter that computes frames without loading classes. The agent sits on the boot class
 * path, so the default lookup (Class.forName through the writer's own loader) cannot see the
 * application's classes; super classes and interfaces are read here from the ".class" resources of
 * the loader being transformed (AgentTransformer.hookingCtx). A type that cannot be read merges to
 * java/lang/Object.
 */
public class ValvaDexClassWriter extends ClassWriter {
	private static final String OBJECT = "java/lang/Object";

	private static class Info {
		boolean isInterface;
		String superName;
		String[] interfaces;

		Info(int access, String superName, String[] interfaces) {
			this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
			this.superName = superName;
			this.interfaces = interfaces == null ? new String[0] : interfaces;
		}
	}

	/** The loader of the class being written, taken when the writer is made. */
	private final ClassLoader loader = AgentTransformer.hookingCtx.get();
	/** Holds null for the types that could not be read. */
	private HashMap<String, Info> infoCache = new HashMap<String, Info>();

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		try {
			Info c1 = getInfo(type1);
			Info c2 = getInfo(type2);
			// If either type cannot be read, the merge gives Object.
			if (c1 == null || c2 == null)
				return OBJECT;
			if (isAssignableFrom(type1, c1, type2))
				return type1;
			if (isAssignableFrom(type2, c2, type1))
				return type2;
			// Once neither type is assignable to the other, an interface on either side has no
			// common class but Object.
			if (c1.isInterface || c2.isInterface)
				return OBJECT;
			// This walks type1's super chain upward. The first ancestor that type2 is assignable
			// to is the nearest common class. An unreadable ancestor ends the walk with Object.
			for (String s = c1.superName; s != null;) {
				Info info = getInfo(s);
				if (info == null)
					break;
				if (isAssignableFrom(s, info, type2))
					return s;
				s = info.superName;
			}
		} catch (Throwable t) {
		}
		// Any failure while reading class files also gives Object.
		return OBJECT;
	}

	/**
	 * True when sub is type itself or one of its sub types.
	 */
	private boolean isAssignableFrom(String type, Info typeInfo, String sub) {
		// For an interface, sub's interfaces are checked, then theirs, then those of its super
		// classes.
		if (typeInfo.isInterface)
			return implementsInterface(sub, type);
		while (sub != null) {
			if (sub.equals(type))
				return true;
			Info info = getInfo(sub);
			// An unreadable class ends the walk as not assignable.
			sub = info == null ? null : info.superName;
		}
		return false;
	}

	private boolean implementsInterface(String cls, String inf) {
		if (cls == null)
			return false;
		if (cls.equals(inf))
			return true;
		Info info = getInfo(cls);
		if (info == null)
			return false;
		for (int i = 0; i < info.interfaces.length; i++) {
			if (implementsInterface(info.interfaces[i], inf))
				return true;
		}
		// The recursion stops at java/lang/Object, whose superName is null.
		return implementsInterface(info.superName, inf);
	}

	private Info getInfo(String type) {
		// containsKey is used rather than get, so a cached null means the type is not read again.
		if (infoCache.containsKey(type))
			return infoCache.get(type);
		Info info = null;
		InputStream in = null;
		try {
			String res = type + ".class";
			if (loader != null)
				in = loader.getResourceAsStream(res);
			if (in == null)
				in = ClassLoader.getSystemResourceAsStream(res);
			if (in != null) {
				ClassReader cr = new ClassReader(in);
				info = new Info(cr.getAccess(), cr.getSuperName(), cr.getInterfaces());
			}
		} catch (Throwable t) {
		} finally {
			FileUtil.close(in);
		}
		// Misses are cached too, as null.
		infoCache.put(type, info);
		return info;
	}
}
