/*
 * Lists configuration option names with their current values and declaring classes in alphabetical
 * order. With no argument it gathers the public static fields of Configure and a fixed set of Conf
 * classes, plus the public instance fields of a Configure built with false. With one argument,
 * only the named conf class is read. Names starting with an underscore, or whose first four
 * letters are all upper case, are left out of the printout.
 */
package valvadex.agent.setup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.TreeMap;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfUser;
import valvadex.agent.conf.ConfWeaving;

public class PrintConf {

	public static void main(String[] args) throws Exception {
		// Keyed by field name, so a name declared in more than one class keeps the value and class
		// that were put last.
		TreeMap<String, String[]> m = new TreeMap();
		Class c = null;
		if (args.length > 0) {
			// One argument names a class in valvadex.agent.conf, e.g. ConfTrace, and only its public
			// static fields are listed.
			c = Class.forName("valvadex.agent.conf." + args[0]);
			printStaticFields(c, m);
		} else {
			c = Configure.class;
			printStaticFields(c, m);
			printFields(c, new Configure(false), m);

			printStaticFields(ConfActiveStack.class, m);
			printStaticFields(ConfAgentTags.class, m);
			printStaticFields(ConfApdex.class, m);
			printStaticFields(ConfCollection.class, m);
			printStaticFields(ConfDebug.class, m);
			printStaticFields(ConfDiskUsage.class, m);
			printStaticFields(ConfHook.class, m);
			printStaticFields(ConfLog.class, m);
			printStaticFields(ConfLogSink.class, m);
			printStaticFields(ConfMethodStat.class, m);
			printStaticFields(ConfMTrace.class, m);
			printStaticFields(ConfPerfX.class, m);
			printStaticFields(ConfPool.class, m);
			printStaticFields(ConfStat.class, m);
			printStaticFields(ConfSysMon.class, m);
			printStaticFields(ConfThrottle.class, m);
			printStaticFields(ConfTrace.class, m);
			printStaticFields(ConfUser.class, m);
			printStaticFields(ConfWeaving.class, m);

		}

		Iterator<String> itr = m.keySet().iterator();
		int i = 0;
		String key;
		String[] value;
		int x = 0;
		while (itr.hasNext()) {
			key = itr.next();
			value = m.get(key);
			if (!key.startsWith("_") && isUpper(key.toCharArray()) == false) {
				// x numbers only the printed lines; value[0] is the value text and value[1] the
				// simple class name.
				System.out.println((x++) + " " + key + " = " + value[0] + " \t" + value[1]);
			}
			i++;
		}
	}

	/**
	 * Underscores are skipped within the first four characters: TCP_SESSION_ALLOWED checks T, C
	 * and P and counts as upper, while trace_enabled fails on t. An empty name or an
	 * all-underscore prefix counts as upper.
	 */
	private static boolean isUpper(char[] chars) {
		for (int i = 0; i < 4 && i < chars.length; i++) {
			if (chars[i] != '_') {
				if (Character.isUpperCase(chars[i]) == false)
					return false;
			}
		}
		return true;
	}

	protected static void printStaticFields(Class c, TreeMap<String, String[]> out) throws Exception {
		String cname = c.getSimpleName();
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && Modifier.isPublic(m)) {
				// A null receiver is passed because the field is static.
				out.put(f.getName(), new String[] { toString(f.get(null)), cname });
			}
		}
	}

	protected static void printFields(Class c, Object o, TreeMap<String, String[]> out) throws Exception {
		String cname = c.getSimpleName();
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && Modifier.isPublic(m)) {
				out.put(f.getName(), new String[] { toString(f.get(o)), cname });
			}
		}
	}

	/**
	 * String arrays print quoted and comma-joined, e.g. {a, b} as "a,b"; a null value stays null
	 * and prints as the word null.
	 */
	private static String toString(Object o) {
		if (o == null)
			return null;
		if (o instanceof String[]) {
			return "\"" + toString((String[]) o) + "\"";
		}
		return o.toString();
	}

	private static String toString(String[] o) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < o.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(o[i]);
		}
		return sb.toString();
	}
}
