/*
 * Holds one sample of CPU time figures as public float fields and renders them as a bracketed list
 * of name=value pairs.
 */
package valvadex.oshi;

public class Cpu {
	public float total;
	public float sys;
	public float user;
	public float idle;
	public float nice;
	public float wait;
	public float irq;
	public float softirq;
	public float stolen;

	/**
	 * Fields are printed in declaration order with the default float form, e.g. "[total=12.5,
	 * sys=3.0, user=9.5, ...]".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[total=");
		buffer.append(total);
		buffer.append(", sys=");
		buffer.append(sys);
		buffer.append(", user=");
		buffer.append(user);
		buffer.append(", idle=");
		buffer.append(idle);
		buffer.append(", nice=");
		buffer.append(nice);
		buffer.append(", wait=");
		buffer.append(wait);
		buffer.append(", irq=");
		buffer.append(irq);
		buffer.append(", softirq=");
		buffer.append(softirq);
		buffer.append(", stolen=");
		buffer.append(stolen);
		buffer.append("]");
		return buffer.toString();
	}
}
