package valvadex.agent.control.ds;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.other.WebLogicDS10;
import valvadex.agent.trace.ConPool;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringUtil;

/**
 * Builds the data-source status table: four parallel lists (context, name, key, value) where index
 * i across all four is one row.
 */
public class ConnPoolStatusProxy {
	static Configure conf = Configure.getInstance();

	public static MapValue getDataSourceInfo(String fContext, String fName, String fKey) {

		MapValue result = new MapValue();
		ListValue context = result.newList("context");
		ListValue name = result.newList("name");
		ListValue key = result.newList("key");
		ListValue value = result.newList("value");

		if (context.size() > 0) {
			{
				result = new MapValue();
				ListValue contextOut = result.newList("context");
				ListValue nameOut = result.newList("name");
				ListValue keyOut = result.newList("key");
				ListValue valueOut = result.newList("value");
				// Filters are substring matches and combined with AND; an empty or null filter
				// matches everything.
				boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
						|| StringUtil.isNotEmpty(fKey);
				for (int i = 0; i < context.size(); i++) {
					if (!hasFilter || (has(i, context, fContext) && has(i, name, fName) && has(i, key, fKey))) {
						copy(i, context, contextOut);
						copy(i, name, nameOut);
						copy(i, key, keyOut);
						copy(i, value, valueOut);
					}
				}
			}
			return result;
		}

		// Sources are read in a fixed order (Tomcat MBeans, WebLogic, then registered pools), and
		// each is wrapped separately so one failing source does not lose the others' rows.
		if (ConfPool.tomcat_ds_enabled) {
			try {
				tomcat(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A214", 10, "tomcat_ds_enabled", e);
			}
		}
		if (ConfPool.weblogic_ds_enabled) {
			try {
				WebLogicDS10.getJDBCRuntime(result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A215", 10, "weblogic_ds_enabled", e);
			}
		}

		StringEnumer en = ConPool.keys();
		while (en.hasMoreElements()) {
			String poolKey = en.nextString();
			try {
				DBPoolClassUtil.readDbPoolStatus(poolKey, result, fContext, fName, fKey);
			} catch (Exception e) {
				Logger.println("A215", 10, poolKey + ":" + e, e);
			}
		}

		return result;
	}

	/**
	 * Every readable attribute of every MBean whose type is DataSource, in any domain, becomes one
	 * row.
	 */
	private static void tomcat(MapValue result, String fContext, String fName, String fKey) throws Exception {

		ListValue context = result.newList("context");
		ListValue name = result.newList("name");
		ListValue key = result.newList("key");
		ListValue value = result.newList("value");

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Set<ObjectName> ds = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
		Iterator<ObjectName> itr = ds.iterator();

		boolean hasFilter = StringUtil.isNotEmpty(fContext) || StringUtil.isNotEmpty(fName)
				|| StringUtil.isNotEmpty(fKey);

		while (itr.hasNext()) {
			ObjectName o = itr.next();
			String c = o.getKeyProperty("context");
			String n = o.getKeyProperty("name");
			c = wrap(c);
			n = wrap(n);

			MBeanInfo mi = server.getMBeanInfo(o);
			MBeanAttributeInfo[] attrs = mi.getAttributes();

			for (int j = 0; j < attrs.length; j++) {
				if (attrs[j].isReadable()) {
					// An attribute that throws on read is skipped without a row, so the other
					// attributes still appear.
					try {
						String k = attrs[j].getName();
						String v = StringUtil.trimEmpty(CastUtil.cString(server.getAttribute(o, attrs[j].getName())));
						if (!hasFilter || (has(c, fContext) && has(n, fName) && has(k, fKey))) {
							context.add(c);
							name.add(n);
							key.add(k);
							value.add(v);
						}
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Quotes a value unless it already starts with a quote, e.g. jdbc/app becomes "jdbc/app"; null
	 * becomes "".
	 */
	private static String wrap(String c) {
		if (c == null) {
			return "";
		}
		if (c.startsWith("\"")) {
			return c;
		}
		return '"' + c + '"';
	}

	private static boolean has(String k, String filter) {
		if (StringUtil.isEmpty(filter))
			return true;
		return k.contains(filter);
	}

	public static void main(String[] args) {
	}

	private static boolean has(int i, ListValue x, String filter) {
		if (StringUtil.isEmpty(filter))
			return true;
		// A row index past the end of this list is treated as an empty value.
		String s = i < x.size() ? x.getString(i) : "";
		return s.indexOf(filter) >= 0;
	}

	/**
	 * Pads with "" when the source list is short, so the output lists stay the same length.
	 */
	private static void copy(int i, ListValue src, ListValue dest) {
		if (src.size() > i)
			dest.add(src.get(i));
		else
			dest.add("");
	}

}
