package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.pools.PoolCounter;
import valvadex.util.IntIntMap;

/**
 * Pools that publish their counts as MBeans in the platform MBean server (jmx_pool_enabled), for
 * when their objects cannot be hooked: HikariCP (registerMbeans), c3p0, and Tomcat JDBC pools
 * registered as type=ConnectionPool. Each MBean is counted under its object name.
 */
public class JmxPool {
	// object name pattern, active attribute, idle attribute
	private static final String[][] KINDS = {
			{ "com.zaxxer.hikari:type=Pool (*)", "ActiveConnections", "IdleConnections" },
			{ "com.mchange.v2.c3p0:type=PooledDataSource,*", "numBusyConnectionsDefaultUser", "numIdleConnectionsDefaultUser" },
			{ "*:type=ConnectionPool,*", "NumActive", "NumIdle" } };

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		PoolCounter counter = new PoolCounter("JmxPool", db_num_active, db_num_idle);
		// Each kind is queried in its own try, so a pattern that fails is logged and the other
		// kinds are still counted.
		for (int k = 0; k < KINDS.length; k++) {
			try {
				Iterator<ObjectName> it = server.queryNames(new ObjectName(KINDS[k][0]), null).iterator();
				while (it.hasNext()) {
					ObjectName on = it.next();
					// The full object name keys the counts, so two pools of the same kind stay
					// apart.
					String name = on.toString();
					int act;
					int idle;
					try {
						// The Number cast throws ClassCastException on an attribute of another
						// type, which the catch below turns into a skip.
						act = ((Number) server.getAttribute(on, KINDS[k][1])).intValue();
						idle = ((Number) server.getAttribute(on, KINDS[k][2])).intValue();
					} catch (Exception e) {
						// an MBean of another kind under the same pattern
						continue;
					}
					counter.add(name, act, idle);
				}
			} catch (Throwable t) {
				Logger.println("JmxPool", 3600000, KINDS[k][0] + " " + t);
			}
		}
		// Reached after every kind, even when each query failed, since those failures are caught
		// inside the loop.
		counter.end();
	}
}
