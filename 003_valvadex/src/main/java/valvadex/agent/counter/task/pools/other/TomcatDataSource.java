package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.PoolCounter;
import valvadex.util.IntIntMap;

/**
 * The JNDI data sources a Tomcat server publishes as MBeans of type DataSource (tomcat_ds_enabled),
 * counted per context and resource name ("/app" "jdbc/db") from their numActive and numIdle.
 */
public class TomcatDataSource {

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		PoolCounter counter = new PoolCounter("TomcatDataSource", db_num_active, db_num_idle);
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Iterator<ObjectName> it = server.queryNames(new ObjectName("*:type=DataSource,*"), null).iterator();
			while (it.hasNext()) {
				ObjectName on = it.next();
				String context = on.getKeyProperty("context");
				String name = on.getKeyProperty("name");
				// Without a context key the name alone is the id; String.valueOf turns a missing
				// name into "null" instead of throwing.
				String id = context == null ? String.valueOf(name) : context + " " + name;
				int act;
				int idle;
				try {
					// A non-Number attribute throws ClassCastException and the data source is
					// skipped like one without counts.
					act = ((Number) server.getAttribute(on, "numActive")).intValue();
					idle = ((Number) server.getAttribute(on, "numIdle")).intValue();
				} catch (Exception e) {
					// a data source without pool counts
					continue;
				}
				counter.add(id, act, idle);
			}
			// Reached only when the whole query ran through; any failure skips end and is logged
			// with the setting that turns this reader off.
			counter.end();
		} catch (Throwable t) {
			Logger.println("TomcatDataSource", 3600000, t + ",hotfix: tomcat_ds_enabled=false");
		}
	}
}
