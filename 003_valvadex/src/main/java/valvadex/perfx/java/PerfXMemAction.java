/*
 * Collects JVM memory figures in two steps on each call: one java_memory_pool pack per memory
 * pool, then a single java_memory pack holding heap and non-heap usage and the count of objects
 * pending finalization. Every pack carries the shared agent tags from PerfXJava and goes out
 * through DataPackSender.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.util.DateUtil;

public class PerfXMemAction extends IAction {
	@Override
	public void process() {
		// The pools run first, and an exception is swallowed, so a failure in memPool also skips
		// the memory pack for that cycle.
		try {
			memPool();
			memory();
		} catch (Exception e) {
		}
	}

	private void memory() {

			MemoryMXBean mbs = ManagementFactory.getMemoryMXBean();
			TagCountPack p = new TagCountPack();
			// Truncated to a multiple of 1000, e.g. 1234567 becomes 1234000.
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "java_memory";
			PerfXJava.setTagAgentInfo(p);
			// This count goes in as a plain int rather than a DecimalValue, unlike the byte
			// figures that follow.
			p.put("objectPendingFinalizationCount", mbs.getObjectPendingFinalizationCount());
			MemoryUsage usage = mbs.getHeapMemoryUsage();
			p.put("heap_committed", new DecimalValue(usage.getCommitted()));
			p.put("heap_init", new DecimalValue(usage.getInit()));
			// The JVM reports -1 for init or max when they are undefined, so -1 can be sent.
			p.put("heap_max", new DecimalValue(usage.getMax()));
			p.put("heap_used", new DecimalValue(usage.getUsed()));

			usage = mbs.getNonHeapMemoryUsage();
			p.put("nonheap_committed", new DecimalValue(usage.getCommitted()));
			p.put("nonheap_init", new DecimalValue(usage.getInit()));
			p.put("nonheap_max", new DecimalValue(usage.getMax()));
			p.put("nonheap_used", new DecimalValue(usage.getUsed()));
			DataPackSender.send(p);

	}

	private void memPool() {
		String oname = SecurityMaster.getInstance().ONAME;
		List<MemoryPoolMXBean> mbs = ManagementFactory.getMemoryPoolMXBeans();
		for (MemoryPoolMXBean mb : mbs) {
			TagCountPack p = new TagCountPack();
			p.time = DateUtil.currentTime() / 1000L * 1000L;
			p.category = "java_memory_pool";
			PerfXJava.setTagAgentInfo(p);
			MemoryUsage usage = mb.getUsage();
			// The pool name is the tag that tells these packs apart within one cycle.
			p.putTag("name", mb.getName());
			p.put("committed", new DecimalValue(usage.getCommitted()));
			p.put("init", new DecimalValue(usage.getInit()));
			p.put("max", new DecimalValue(usage.getMax()));
			p.put("used", new DecimalValue(usage.getUsed()));
			DataPackSender.send(p, false);
		}
	}
}
