package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.CastUtil;

/**
 * The busy threads and queued tasks of the server's request thread pools (jmx_threadpool_enabled):
 * the MBeans named by jmx_threadpool_objectname, read through the attributes
 * jmx_threadpool_atter_activecount and jmx_threadpool_atter_queuesize, summed into the pack and,
 * with jmx_threadpool_detail_enabled, sent per pool as "was_threadpool" tag counts.
 */
public class ResWasThreadPool implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		if (conf.jmx_threadpool_enabled == false)
			return;
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// The setting is an ObjectName pattern; a malformed one throws, is logged below, and
			// leaves the pool fields unset. No match gives both sums 0.
			Set<ObjectName> names = server.queryNames(new ObjectName(conf.jmx_threadpool_objectname), null);
			int active = 0;
			int queue = 0;
			Iterator<ObjectName> it = names.iterator();
			while (it.hasNext()) {
				ObjectName on = it.next();
				// Read per pool; a missing attribute counts 0, so the other pools still add up.
				int a = attr(server, on, conf.jmx_threadpool_atter_activecount);
				int q = attr(server, on, conf.jmx_threadpool_atter_queuesize);
				active += a;
				queue += q;
				if (conf.jmx_threadpool_detail_enabled) {
					TagCountPack t = new TagCountPack();
					t.time = p.time;
					t.category = "was_threadpool";
					String name = on.getKeyProperty("name");
					// The name key property tags the pool; without one the whole ObjectName does.
					t.putTag("pool", name != null ? name : on.toString());
					t.put("active", a);
					t.put("queue", q);
					DataPackSender.send(t);
				}
			}
			p.threadpool_active = active;
			p.threadpool_queue = queue;
		} catch (Throwable t) {
			Logger.println("A165", 600, "jmx_threadpool " + conf.jmx_threadpool_objectname + " " + t);
		}
	}

	/**
	 * A missing or unreadable attribute counts 0.
	 */
	private static int attr(MBeanServer server, ObjectName on, String name) {
		try {
			Object v = server.getAttribute(on, name);
			if (v instanceof Number)
				return ((Number) v).intValue();
			// Non-numeric values go through text, e.g. "12" gives 12.
			return CastUtil.cint(CastUtil.cString(v));
		} catch (Throwable t) {
			return 0;
		}
	}
}
