/*
 * Mutable holder of a process's CPU figures: a double percent plus long sys, user and total, shown
 * by toString in that order.
 */
package valvadex.sigar;

public class ProcCpu {

	public double percent;
	public long sys;
	public long user;
	public long total;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[percent=").append(percent);
		sb.append(", sys=").append(sys);
		sb.append(", user=").append(user);
		sb.append(", total=").append(total);
		sb.append("]");
		return sb.toString();
	}

}
