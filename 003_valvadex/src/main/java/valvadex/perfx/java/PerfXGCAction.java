/*
 * Sends one java_gc pack per garbage collector the JVM reports, tagged with the collector name,
 * agent name, host address and process id, and holding its collection count and time.
 */
package valvadex.perfx.java;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

public class PerfXGCAction extends IAction {
	@Override
	public void process() {
		List<GarbageCollectorMXBean> mbs = ManagementFactory.getGarbageCollectorMXBeans();
		for (GarbageCollectorMXBean mb : mbs) {
			TagCountPack p = new TagCountPack();
			// Truncates the timestamp to a multiple of 1000, e.g. 1234567 becomes 1234000.
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "java_gc";
			p.putTag("name", mb.getName());
			p.putTag("oname", SecurityMaster.getInstance().ONAME);
			p.putTag("host_ip", PerfXJava.getInstance().host);
			p.putTag("pid", SysJMX.getProcessPID());
			// Both figures are running totals since JVM start, not per-interval deltas, and the
			// JVM reports -1 when either is undefined.
			p.put("CollectionCount", new DecimalValue(mb.getCollectionCount()));
			p.put("CollectionTime", new DecimalValue(mb.getCollectionTime()));
			DataPackSender.send(p, false);
		}
	}
}
