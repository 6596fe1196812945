package valvadex.agent.counter.task.pools;

/**
 * Running totals of active and idle connections for one pool key.
 */
public class CNT {
	public int act;
	public int idle;

	public void add(int act, int idle) {
		this.act += act;
		this.idle += idle;
	}

}
