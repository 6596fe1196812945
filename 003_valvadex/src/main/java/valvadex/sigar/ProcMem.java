/*
 * Mutable holder of a process's memory figures: three fault counters and three size values, all
 * long, with a bracketed name=value toString in declaration order.
 */
package valvadex.sigar;

public class ProcMem {

	public long majorFaults;
	public long minorFaults;
	public long pageFaults;
	public long resident;
	public long share;
	public long size;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[majorFaults=").append(majorFaults);
		sb.append(", minorFaults=").append(minorFaults);
		sb.append(", pageFaults=").append(pageFaults);
		sb.append(", resident=").append(resident);
		sb.append(", share=").append(share);
		sb.append(", size=").append(size);
		sb.append("]");
		return sb.toString();
	}

}
