package valvadex.agent.control;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfFastPerf;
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
import valvadex.agent.conf.ConfVersion;
import valvadex.agent.conf.ConfWeaving;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.ClassUtil;

/**
 * The configuration in force for control command 4: every setting with its current and default
 * value, in the parallel lists "key", "value" and "default".
 */
public class CmdConfig {

	/**
	 * The group classes Configure.apply fills, in its order; their public static fields are named
	 * as their keys.
	 */
	private static final Class<?>[] groups = { ConfApdex.class, ConfDebug.class, ConfDiskUsage.class,
			ConfCollection.class, ConfHook.class, ConfLog.class, ConfMethodStat.class, ConfMTrace.class, ConfPerfX.class,
			ConfPool.class, ConfStat.class, ConfSysMon.class, ConfThrottle.class, ConfUser.class, ConfLogSink.class,
			ConfWeaving.class, ReqLogConf.class, ConfVersion.class, ConfAgentTags.class, ConfFastPerf.class,
			ConfTrace.class, ConfActiveStack.class, ConfDBC.class };

	/**
	 * The fresh copies of the group classes, made once: their initial values never change.
	 */
	private static Class<?>[] fresh;

	/**
	 * The group settings are appended after the entries getKeyValueInfo already put in its three
	 * lists.
	 */
	public static MapValue readConfig() {
		// The fresh copies are built before any field is read, on the first call only.
		Class<?>[] copies = getFresh();
		MapValue m = Configure.getInstance().getKeyValueInfo();
		ListValue keys = m.getList("key");
		ListValue values = m.getList("value");
		ListValue defaults = m.getList("default");
		for (int i = 0; i < groups.length; i++) {
			Field[] fields = groups[i].getDeclaredFields();
			for (int k = 0; k < fields.length; k++) {
				int mod = fields[k].getModifiers();
				// Only public static non-final fields are settings, so constants are skipped.
				if (Modifier.isPublic(mod) == false || Modifier.isStatic(mod) == false || Modifier.isFinal(mod))
					continue;
				try {
					Object cur = fields[k].get(null);
					Object def = null;
					// When no fresh copy could be made, the default is null, but the key is still
					// listed.
					if (copies[i] != null) {
						// The default is looked up by name because each copy is a distinct class
						// with its own Field objects.
						def = copies[i].getDeclaredField(fields[k].getName()).get(null);
					}
					// Both values are read before any add, so a field that cannot be read is left
					// out of all three lists.
					keys.add(fields[k].getName());
					values.add(ConfigValueUtil.toValue(cur));
					defaults.add(ConfigValueUtil.toValue(def));
				} catch (Throwable t) {
				}
			}
		}
		return m;
	}

	private static synchronized Class<?>[] getFresh() {
		if (fresh == null) {
			// The copies are filled into a local array and published whole, so no caller sees a
			// half-built array.
			Class<?>[] f = new Class<?>[groups.length];
			for (int i = 0; i < groups.length; i++) {
				f[i] = loadFresh(groups[i]);
			}
			fresh = f;
		}
		return fresh;
	}

	/**
	 * A second copy of a group class, defined from its class file in a loader of its own, whose
	 * static fields hold the initial values, as Configure.getKeyValueInfo compares with a fresh
	 * instance. Null when the class file cannot be read.
	 */
	private static Class<?> loadFresh(Class<?> c) {
		final byte[] body = ClassUtil.getByteCode(c);
		if (body == null)
			return null;
		final String name = c.getName();
		// The parent is the group's own loader, so every other class the copy refers to resolves
		// to the one already loaded.
		ClassLoader loader = new ClassLoader(c.getClassLoader()) {
			// loadClass is overridden, not findClass, because the parent would otherwise return
			// the already loaded class of that name.
			protected Class<?> loadClass(String cname, boolean resolve) throws ClassNotFoundException {
				if (name.equals(cname)) {
					// A second request for the name returns the class already defined, since
					// defineClass twice for one name in one loader throws LinkageError.
					synchronized (this) {
						Class<?> done = findLoadedClass(cname);
						return done != null ? done : defineClass(cname, body, 0, body.length);
					}
				}
				return super.loadClass(cname, resolve);
			}
		};
		try {
			// With initialize true, the copy's static initializer runs, so its fields hold the
			// initial values.
			return Class.forName(name, true, loader);
		} catch (Throwable t) {
			Logger.println("A222", 10, "config default " + name + " " + t);
			return null;
		}
	}
}
