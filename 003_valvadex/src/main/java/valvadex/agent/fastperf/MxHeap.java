/*
 * Adds current JVM heap figures in bytes to the pack: used is total minus free, together with
 * total and max.
 */
package valvadex.agent.fastperf;

import valvadex.lang.pack.TagCountPack;

public class MxHeap {
	static void heap(TagCountPack p) {
		Runtime r = Runtime.getRuntime();
		long tot = r.totalMemory();
		long free = r.freeMemory();
		long max = r.maxMemory();
		long used = tot - free;
		p.put("heap_use", used);
		p.put("heap_tot", tot);
		p.put("heap_max", max);
	}
}
