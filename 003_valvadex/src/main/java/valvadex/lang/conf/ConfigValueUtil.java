package valvadex.lang.conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Properties;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.org.json.JSONObject;
import valvadex.util.StringKeyLinkedMap;

public class ConfigValueUtil {

	/**
	 * The configuration in force: the file's keys, each "${name}" in their values replaced by the
	 * file key, system property or environment variable name (a name found nowhere stays as
	 * written), and behind them the live system properties for every key the file does not set.
	 * So -Dkey=value, the attach options and the properties AgentBoot sets later (valvadex.name,
	 * valvadex.type, ...) are seen without a reload.
	 */
	public static Properties replaceSysProp(Properties file) {
		// The system properties are defaults looked up at each get, not copied; they are hidden
		// only where the file sets the key.
		Properties out = new Properties(System.getProperties());
		for (String key : file.stringPropertyNames()) {
			String value = file.getProperty(key);
			// Only values containing "${" are rewritten.
			out.setProperty(key, value.indexOf("${") >= 0 ? substitute(value, file) : value);
		}
		return out;
	}

	private static String substitute(String value, Properties file) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int open = value.indexOf("${", pos);
			// A "${" with no later '}' is copied as written.
			int close = open < 0 ? -1 : value.indexOf('}', open + 2);
			if (close < 0) {
				sb.append(value, pos, value.length());
				return sb.toString();
			}
			sb.append(value, pos, open);
			String name = value.substring(open + 2, close);
			// File values are taken raw, so substitution is one level deep: with a=${b}, "${a}"
			// gives "${b}". Names are looked up in the file, then -D, then the environment.
			String v = file.getProperty(name);
			if (v == null) {
				v = System.getProperty(name);
			}
			if (v == null) {
				v = System.getenv(name);
			}
			// The replaced text is not scanned again, since pos moves past the closing brace.
			sb.append(v != null ? v : value.substring(open, close + 1));
			pos = close + 1;
		}
	}

	/**
	 * The agentmain option string, a JSON object such as {"valvadex.server.host":"10.0.0.5",
	 * "boot_wait_time":0}, becomes system properties. Anything else is reported and ignored.
	 */
	public static void jsonToSystemProperties(String option) {
		if (option == null || option.trim().length() == 0)
			return;
		try {
			JSONObject json = new JSONObject(option.trim());
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object v = json.get(key);
				// JSON null is skipped. Numbers, booleans, nested objects and arrays are set as
				// their text, e.g. 0 becomes "0".
				if (v != JSONObject.NULL) {
					System.setProperty(key, v.toString());
				}
			}
		} catch (Throwable t) {
			System.out.println("ValvaDex: agent options are not a JSON object: " + t.getMessage());
		}
	}

	/**
	 * The public instance fields of conf by name, in declaration order.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object conf) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		// Only fields declared by conf's own class are read; inherited fields are left out.
		Field[] fields = conf.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			int m = fields[i].getModifiers();
			if (Modifier.isPublic(m) == false || Modifier.isStatic(m))
				continue;
			try {
				map.put(fields[i].getName(), fields[i].get(conf));
			} catch (IllegalAccessException e) {
			}
		}
		return map;
	}

	/**
	 * Booleans and numbers keep their type, String arrays become lists, anything else is sent as
	 * its text.
	 */
	public static Value toValue(Object o) {
		if (o instanceof Value)
			return (Value) o;
		if (o instanceof Boolean)
			return new BooleanValue((Boolean) o);
		// Integer types widen to long; Character falls through to text.
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
			return new DecimalValue(((Number) o).longValue());
		// Float widens to double with its binary error: 0.1f becomes 0.10000000149011612.
		if (o instanceof Float || o instanceof Double)
			return new DoubleValue(((Number) o).doubleValue());
		if (o instanceof String[])
			return new ListValue().add((String[]) o);
		// null becomes a TextValue holding null.
		return new TextValue(o == null ? null : o.toString());
	}
}
