/*
 * Mutable holder of CPU time counters in public long fields; toString prints each field as
 * name=value inside brackets.
 */
package valvadex.sigar;

public class Cpu {

	public long total;
	public long sys;
	public long user;
	public long idle;
	public long nice;
	public long wait;
	public long irq;
	/**
	 * Explicit zeros here match the Java default the other long fields already get.
	 */
	public long softirq=0;
	public long stolen=0;

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[total=").append(total);
		sb.append(", sys=").append(sys);
		sb.append(", user=").append(user);
		sb.append(", idle=").append(idle);
		sb.append(", nice=").append(nice);
		sb.append(", wait=").append(wait);
		sb.append(", irq=").append(irq);
		sb.append(", softirq=").append(softirq);
		sb.append(", stolen=").append(stolen);
		sb.append("]");
		return sb.toString();
	}

}
