package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.PoolCounter;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringUtil;

/**
 * The JDBC data sources of a WebLogic 10 or later server (weblogic_ds_enabled), read from its
 * JDBCDataSourceRuntime MBeans in the platform MBean server.
 */
public class WebLogicDS10 {
	private static final String RUNTIME = "com.bea:Type=JDBCDataSourceRuntime,*";

	/**
	 * Counts each data source under its name: the connections in use and the available ones.
	 */
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		PoolCounter counter = new PoolCounter("WebLogicDS10", db_num_active, db_num_idle);
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Iterator<ObjectName> it = server.queryNames(new ObjectName(RUNTIME), null).iterator();
			while (it.hasNext()) {
				ObjectName on = it.next();
				String name = on.getKeyProperty("Name");
				// Name identifies the data source; without it the whole object name keys the
				// counts.
				if (name == null)
					name = on.toString();
				// A read that fails here is not skipped per MBean: it leaves the loop, end is not
				// called and the failure goes to the log.
				int act = ((Number) server.getAttribute(on, "ActiveConnectionsCurrentCount")).intValue();
				int idle = ((Number) server.getAttribute(on, "NumAvailable")).intValue();
				counter.add(name, act, idle);
			}
			counter.end();
		} catch (Throwable t) {
			Logger.println("WebLogicDS10", 3600000, t + ",hotfix: weblogic_ds_enabled=false");
		}
	}

	/**
	 * Appends every readable attribute of the data sources as a row of the four lists context
	 * (the server), name (the data source), key and value; the filters are substrings, an empty
	 * one matches all.
	 */
	public static void getJDBCRuntime(MapValue result, String fContext, String fName, String fKey) throws Exception {
		ListValue contextLv = result.internList("context");
		ListValue nameLv = result.internList("name");
		ListValue keyLv = result.internList("key");
		ListValue valueLv = result.internList("value");

		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Iterator<ObjectName> it = server.queryNames(new ObjectName(RUNTIME), null).iterator();
		while (it.hasNext()) {
			ObjectName on = it.next();
			// The server runtime becomes the row's context.
			String c = StringUtil.trimToEmpty(on.getKeyProperty("ServerRuntime"));
			String n = StringUtil.trimToEmpty(on.getKeyProperty("Name"));
			if (has(c, fContext) == false || has(n, fName) == false)
				continue;
			// Every attribute listed by the MBean info is a candidate; unreadable ones and those
			// not matching fKey are passed over.
			MBeanAttributeInfo[] attrs = server.getMBeanInfo(on).getAttributes();
			for (int i = 0; i < attrs.length; i++) {
				String k = attrs[i].getName();
				if (attrs[i].isReadable() == false || has(k, fKey) == false)
					continue;
				try {
					String v = StringUtil.trimEmpty(CastUtil.cString(server.getAttribute(on, k)));
					// The four adds come only after the value was read, so every row gets one
					// entry in each list and the lists stay aligned.
					contextLv.add(c);
					nameLv.add(n);
					keyLv.add(k);
					valueLv.add(v);
				} catch (Exception e) {
					// an attribute that fails to read gives no row
				}
			}
		}
	}

	private static boolean has(String k, String filter) {
		// Otherwise a plain, case-sensitive substring test on the name.
		if (StringUtil.isEmpty(filter))
			return true;
		return k.contains(filter);
	}
}
