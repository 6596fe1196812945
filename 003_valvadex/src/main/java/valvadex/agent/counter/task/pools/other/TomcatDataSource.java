package valvadex.agent.counter.task.pools.other;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * The JNDI data sources a Tomcat server publishes as MBeans of type DataSource (tomcat_ds_enabled),
 * counted per context and resource name ("/app" "jdbc/db") from their numActive and numIdle.
 */
public class TomcatDataSource {

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			Iterator<ObjectName> it = server.queryNames(new ObjectName("*:type=DataSource,*"), null).iterator();
			while (it.hasNext()) {
				ObjectName on = it.next();
				String context = on.getKeyProperty("context");
				String name = on.getKeyProperty("name");
				String id = context == null ? String.valueOf(name) : context + " " + name;
				int act;
				int idle;
				try {
					act = ((Number) server.getAttribute(on, "numActive")).intValue();
					idle = ((Number) server.getAttribute(on, "numIdle")).intValue();
				} catch (Exception e) {
					// a data source without pool counts
					continue;
				}
				int poolHash = HashUtil.hash(id);
				DataTextAgent.dbc(poolHash, id);
				db_num_active.add(poolHash, act);
				db_num_idle.add(poolHash, idle);
				if (ConfPool.pool_detail_enabled) {
					detail.intern(id).add(act, idle);
					if (ConfPool.debug_pool_detail_enabled) {
						Logger.println("DBPOOL", "TomcatDataSource: pool=" + id + " act=" + act + " idle=" + idle);
					}
				}
			}
			if (ConfPool.pool_detail_enabled) {
				DBPoolClassUtil.poolDetail("TomcatDataSource", detail);
			}
		} catch (Throwable t) {
			Logger.println("TomcatDataSource", 3600000, t + ",hotfix: tomcat_ds_enabled=false");
		}
	}
}
