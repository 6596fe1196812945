package valvadex.agent.asm.weaving;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.SystemUtil;

/**
 * Defines the classes of a weaving package that weave nothing (its helpers) in the loader of the
 * woven class, where they see the same library classes the woven code does. The agent sits on the
 * boot class path and cannot see them itself.
 */
public class AddNewClass {
	/**
	 * init assigns defineClass last and tests only defineClass, so a non-null defineClass means
	 * both methods are ready.
	 */
	private static Method defineClass;
	private static Method findLoadedClass;

	/**
	 * @param classes binary (dotted) class name to class file
	 */
	public static void addToClassLoader(ClassLoader loader, Map<String, byte[]> classes) {
		// the boot loader cannot be given classes this way
		if (loader == null)
			return;
		try {
			init();
		} catch (Throwable t) {
			Logger.println("Weaving", "cannot add classes to " + loader, t);
			return;
		}

		// This is a working copy, so the caller's map is left as is. LinkedHashMap keeps the
		// caller's order for the first round.
		Map<String, byte[]> pending = new LinkedHashMap<String, byte[]>(classes);
		Map<String, Throwable> failed = new LinkedHashMap<String, Throwable>();
		// A class whose super class or interface is still pending fails with NoClassDefFoundError
		// and is tried again in the next round, until a round defines nothing more.
		boolean progress = true;
		while (progress && pending.size() > 0) {
			progress = false;
			// Cleared every round, so only the NoClassDefFoundErrors of the final round are
			// logged.
			failed.clear();
			// The loop iterates over a snapshot of the keys because entries are removed during the
			// loop.
			for (String name : pending.keySet().toArray(new String[pending.size()])) {
				byte[] b = pending.get(name);
				try {
					// A class already in the loader is not defined again, but it still counts as
					// done and as progress.
					if (findLoadedClass.invoke(loader, name) == null)
						defineClass.invoke(loader, name, b, 0, b.length);
					pending.remove(name);
					progress = true;
				} catch (InvocationTargetException e) {
					Throwable t = e.getCause();
					if (t instanceof NoClassDefFoundError) {
						failed.put(name, t);
					} else {
						pending.remove(name);
						// a duplicate definition is another thread having defined it meanwhile
						if (!isLoaded(loader, name))
							Logger.println("Weaving", "add class fail " + name + " " + t);
					}
				} catch (Throwable t) {
					// Reflection failures are not retried; the class is dropped.
					pending.remove(name);
					Logger.println("Weaving", "add class fail " + name + " " + t);
				}
			}
		}
		// These classes were still failing in a round that defined nothing, so they are given up.
		for (Map.Entry<String, Throwable> e : failed.entrySet()) {
			Logger.println("Weaving", "add class fail " + e.getKey() + " " + e.getValue());
		}
	}

	private static boolean isLoaded(ClassLoader loader, String name) {
		try {
			return findLoadedClass.invoke(loader, name) != null;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Synchronized so concurrent first callers open java.lang and look up the methods only once.
	 */
	private static synchronized void init() throws Exception {
		if (defineClass != null)
			return;
		// Must come before setAccessible, which on Java 9 and later needs java.lang opened to this
		// module.
		openJavaLang();
		Method f = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
		f.setAccessible(true);
		Method d = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class,
				int.class);
		d.setAccessible(true);
		findLoadedClass = f;
		defineClass = d;
	}

	/**
	 * From Java 9 on, ClassLoader's protected methods can be made accessible only when java.base
	 * opens java.lang to the agent's module (refused outright from Java 16 on). Done through
	 * reflection, as the agent's class files are for Java 8.
	 */
	private static void openJavaLang() {
		// Without the Instrumentation nothing can be opened. setAccessible in init then decides
		// whether the lookups work.
		if (!SystemUtil.IS_JAVA_OVER9() || JavaAgent.instrumentation == null)
			return;
		try {
			Method getModule = Class.class.getMethod("getModule");
			Object base = getModule.invoke(Object.class);
			Object self = getModule.invoke(AddNewClass.class);
			Class<?> module = Class.forName("java.lang.Module");
			Method redefineModule = Instrumentation.class.getMethod("redefineModule", module, Set.class, Map.class,
					Map.class, Set.class, Map.class);
			// The arguments are, in order: reads, exports, opens, uses, provides. Only java.lang
			// is opened, and only to this class's module.
			redefineModule.invoke(JavaAgent.instrumentation, base, Collections.emptySet(), Collections.emptyMap(),
					Collections.singletonMap("java.lang", Collections.singleton(self)), Collections.emptySet(),
					Collections.emptyMap());
		} catch (Throwable t) {
			// The failure is only logged; init goes on, and a refused setAccessible then ends
			// addToClassLoader.
			Logger.println("Weaving", "cannot open java.lang " + t);
		}
	}
}
