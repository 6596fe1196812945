package valvadex.util;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassUtil {
	/**
	 * The class file of a loaded class, read as a resource of its loader (the system resources
	 * for bootstrap classes); null when it cannot be read.
	 */
	public static byte[] getByteCode(Class c) {
		String res = c.getName().replace('.', '/') + ".class";
		InputStream in = null;
		try {
			in = c.getResourceAsStream('/' + res);
			if (in == null) {
				in = ClassLoader.getSystemResourceAsStream(res);
			}
			return in == null ? null : FileUtil.readAll(in);
		} catch (Throwable t) {
			return null;
		} finally {
			FileUtil.close(in);
		}
	}

	/**
	 * Value to name of the public static final fields of the given type, e.g. 1 to "TOMCAT".
	 */
	public static <T> Map<T, String> getPublicFinalValueMap(Class c, Class<T> type) {
		Map<T, String> map = new HashMap<T, String>();
		for (Field f : getPublicFinalFields(c, type)) {
			try {
				// Two fields with the same value leave only one name, and which one depends on
				// getFields order.
				map.put((T) f.get(null), f.getName());
			} catch (Exception e) {
			}
		}
		return map;
	}

	/**
	 * Name to value of the public static final fields of the given type.
	 */
	public static <T> Map<String, T> getPublicFinalNameMap(Class c, Class<T> type) {
		Map<String, T> map = new HashMap<String, T>();
		for (Field f : getPublicFinalFields(c, type)) {
			try {
				map.put(f.getName(), (T) f.get(null));
			} catch (Exception e) {
			}
		}
		return map;
	}

	private static List<Field> getPublicFinalFields(Class c, Class type) {
		List<Field> out = new ArrayList<Field>();
		// getFields includes inherited public fields.
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			int mod = fields[i].getModifiers();
			// The field type must match exactly: pass int.class, not Integer.class, for int
			// constants.
			if (Modifier.isStatic(mod) && Modifier.isFinal(mod) && fields[i].getType() == type) {
				out.add(fields[i]);
			}
		}
		return out;
	}
}
