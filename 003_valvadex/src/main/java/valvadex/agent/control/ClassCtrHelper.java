package valvadex.agent.control;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.ClassUtil;
import valvadex.util.StringUtil;

/**
 * The classes this JVM has loaded, for the control commands 11, 16 and 17.
 */
public class ClassCtrHelper {

	/**
	 * txt is the readable description and bytes the class file; bytes is null when ClassUtil
	 * cannot get it.
	 */
	public static class ClassInfo {
		public String txt;
		public byte[] bytes;
	}

	/**
	 * The loaded classes whose name contains filter (all when it is empty), arrays left out,
	 * sorted by name: the lists "name", "loader" (the loader's class, "bootstrap" for the boot
	 * loader) and "location" (where the class file came from, when known).
	 */
	public static MapValue getLoadedClassList(String filter) {
		// This throws IllegalStateException when the agent has no instrumentation.
		Class[] all = getInstrumentation().getAllLoadedClasses();
		List<Class> found = new ArrayList<Class>();
		for (int i = 0; i < all.length; i++) {
			// Array classes have no class file of their own, so they are left out.
			if (all[i].isArray())
				continue;
			// The filter is a plain, case-sensitive substring of the full class name.
			if (StringUtil.isEmpty(filter) || all[i].getName().indexOf(filter) >= 0) {
				found.add(all[i]);
			}
		}
		// The sort is stable, so classes of one name from different loaders stay together in
		// getAllLoadedClasses order.
		Collections.sort(found, new Comparator<Class>() {
			public int compare(Class a, Class b) {
				return a.getName().compareTo(b.getName());
			}
		});
		MapValue m = new MapValue();
		ListValue name = m.newList("name");
		ListValue loader = m.newList("loader");
		ListValue location = m.newList("location");
		for (int i = 0; i < found.size(); i++) {
			Class c = found.get(i);
			name.add(c.getName());
			loader.add(getLoaderName(c));
			String loc = getLocation(c);
			// An unknown location becomes "" so that the three lists keep the same length.
			location.add(loc == null ? "" : loc);
		}
		return m;
	}

	/**
	 * The description of the first loaded class of that name with its class file; null when no
	 * loaded class has that name.
	 */
	public static ClassInfo getClassInfoBin(String classname, boolean detail) {
		// The JVM gives no order among same-named classes of different loaders, so "first" is
		// whichever getAllLoadedClasses returns first.
		List<Class> found = findLoaded(classname);
		if (found.isEmpty())
			return null;
		Class c = found.get(0);
		ClassInfo info = new ClassInfo();
		StringBuilder sb = new StringBuilder();
		describe(sb, c, detail);
		info.txt = sb.toString();
		info.bytes = ClassUtil.getByteCode(c);
		return info;
	}

	/**
	 * The description of every loaded class of that name (one per class loader that defined it):
	 * loader, location, modifiers, super class and interfaces, and with detail the declared
	 * fields, constructors and methods when view_class_detail_enabled.
	 */
	public static String getClassInfo(String classname, boolean detail) throws ClassNotFoundException {
		List<Class> found = findLoaded(classname);
		if (found.isEmpty())
			throw new ClassNotFoundException("class not loaded: " + classname);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < found.size(); i++) {
			// Each description already ends in '\n', so this leaves a blank line between two
			// classes.
			if (i > 0)
				sb.append('\n');
			describe(sb, found.get(i), detail);
		}
		return sb.toString();
	}

	/**
	 * Redefines every loaded class of that name from its own class file, so the transformer
	 * applies the hooks the configuration asks for now. Returns the error, or null when done.
	 */
	public static String getClassRedefine(String classname) {
		Instrumentation inst = getInstrumentation();
		List<Class> found = findLoaded(classname);
		if (found.isEmpty())
			return "class not loaded: " + classname;
		List<ClassDefinition> defs = new ArrayList<ClassDefinition>();
		for (int i = 0; i < found.size(); i++) {
			Class c = found.get(i);
			// Every copy is checked before any is redefined, so a single unmodifiable or
			// unreadable copy stops the command with nothing changed.
			if (inst.isModifiableClass(c) == false)
				return "not modifiable: " + classname;
			byte[] body = ClassUtil.getByteCode(c);
			if (body == null)
				return "no class file: " + classname;
			defs.add(new ClassDefinition(c, body));
		}
		try {
			// All copies go in one call, and redefineClasses either redefines the whole set or
			// throws with none redefined.
			inst.redefineClasses(defs.toArray(new ClassDefinition[defs.size()]));
		} catch (Throwable t) {
			Logger.println("A225", 10, "redefine " + classname, t);
			return "redefine failed: " + t;
		}
		Logger.println("A226", "redefined " + classname + " (" + defs.size() + ")");
		return null;
	}

	private static Instrumentation getInstrumentation() {
		Instrumentation inst = JavaAgent.instrumentation;
		if (inst == null)
			throw new IllegalStateException("no instrumentation: the agent was not started with -javaagent");
		return inst;
	}

	private static List<Class> findLoaded(String classname) {
		Class[] all = getInstrumentation().getAllLoadedClasses();
		List<Class> found = new ArrayList<Class>();
		for (int i = 0; i < all.length; i++) {
			// The name must match exactly here, unlike the substring filter of getLoadedClassList.
			if (all[i].getName().equals(classname)) {
				found.add(all[i]);
			}
		}
		return found;
	}

	private static void describe(StringBuilder sb, Class c, boolean detail) {
		// An interface's modifiers already read "abstract interface", so " class " is added only
		// for the other types.
		sb.append(Modifier.toString(c.getModifiers())).append(c.isInterface() ? " " : " class ").append(c.getName()).append('\n');
		sb.append("loader: ").append(getLoaderName(c)).append('\n');
		String loc = getLocation(c);
		if (loc != null)
			sb.append("location: ").append(loc).append('\n');
		// The superclass is null for Object and for interfaces.
		if (c.getSuperclass() != null)
			sb.append("extends: ").append(c.getSuperclass().getName()).append('\n');
		Class[] itf = c.getInterfaces();
		for (int i = 0; i < itf.length; i++) {
			sb.append("implements: ").append(itf[i].getName()).append('\n');
		}
		if (detail == false)
			return;
		// Member detail needs both the request's flag and view_class_detail_enabled.
		if (Configure.getInstance().view_class_detail_enabled == false) {
			sb.append("(detail disabled: view_class_detail_enabled=false)\n");
			return;
		}
		// The lines appended before a failure are kept, and the error follows them.
		try {
			Object[] members = c.getDeclaredFields();
			for (int i = 0; i < members.length; i++)
				sb.append("field: ").append(members[i]).append('\n');
			members = c.getDeclaredConstructors();
			for (int i = 0; i < members.length; i++)
				sb.append("constructor: ").append(members[i]).append('\n');
			members = c.getDeclaredMethods();
			for (int i = 0; i < members.length; i++)
				sb.append("method: ").append(members[i]).append('\n');
		} catch (Throwable t) {
			// a member type that cannot be loaded
			sb.append("members: ").append(t).append('\n');
		}
	}

	private static String getLoaderName(Class c) {
		ClassLoader loader = c.getClassLoader();
		// A null loader means the boot loader.
		return loader == null ? "bootstrap" : loader.getClass().getName();
	}

	private static String getLocation(Class c) {
		// getProtectionDomain can throw SecurityException under a security manager, and any
		// failure counts as an unknown location.
		try {
			ProtectionDomain pd = c.getProtectionDomain();
			CodeSource cs = pd == null ? null : pd.getCodeSource();
			return cs == null || cs.getLocation() == null ? null : cs.getLocation().toString();
		} catch (Throwable t) {
			return null;
		}
	}
}
