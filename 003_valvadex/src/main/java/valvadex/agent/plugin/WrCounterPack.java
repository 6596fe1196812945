package valvadex.agent.plugin;

import valvadex.lang.pack.CounterPack1;

/**
 * The counter pack of one interval as an ExtraCounter plugin sees it: it reads the transaction
 * counts and supplies the resource values the agent cannot measure on this host (percentages 0 to
 * 100), as a ShellPerf plugin does.
 */
public class WrCounterPack {
	private final CounterPack1 p;

	public WrCounterPack(CounterPack1 p) {
		this.p = p;
	}

	public long getTime() {
		return p.time;
	}

	/** Seconds the interval lasted. */
	public int getDuration() {
		return p.duration;
	}

	public int getServiceCount() {
		return p.service_count;
	}

	public int getActiveTxCount() {
		return p.active_tx_count;
	}

	/**
	 * No range check: the plugin must keep percentages between 0 and 100.
	 */
	public void cpu(float v) {
		p.cpu = v;
	}

	public void cpu_sys(float v) {
		p.cpu_sys = v;
	}

	public void cpu_usr(float v) {
		p.cpu_usr = v;
	}

	public void cpu_proc(float v) {
		p.cpu_proc = v;
	}

	public void mem(float v) {
		p.mem = v;
	}

	public void swap(float v) {
		p.swap = v;
	}

	public void disk(float v) {
		p.disk = v;
	}

	/**
	 * Both values are set together, so they always come from the same reading.
	 */
	public void threadpool(int active, int queue) {
		p.threadpool_active = active;
		p.threadpool_queue = queue;
	}
}
