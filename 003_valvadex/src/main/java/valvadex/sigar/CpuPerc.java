/*
 * Mutable holder of CPU figures as public doubles, the same breakdown as Cpu under slightly
 * different names and order, with a bracketed name=value toString.
 */
package valvadex.sigar;

public class CpuPerc {

	public double total;
	public double idle;
	public double sys;
	public double user;
	public double irq;
	public double nice;
	public double sofrIrq;
	public double stolen;
	public double wait;

	/**
	 * Output keys match the field names exactly, including sofrIrq.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[total=").append(total);
		sb.append(", idle=").append(idle);
		sb.append(", sys=").append(sys);
		sb.append(", user=").append(user);
		sb.append(", irq=").append(irq);
		sb.append(", nice=").append(nice);
		sb.append(", sofrIrq=").append(sofrIrq);
		sb.append(", stolen=").append(stolen);
		sb.append(", wait=").append(wait);
		sb.append("]");
		return sb.toString();
	}

}
