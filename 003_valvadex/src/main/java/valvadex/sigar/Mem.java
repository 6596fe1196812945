/*
 * Mutable holder of memory figures, with longs for amounts and doubles for the two percentages,
 * and a bracketed name=value toString.
 */
package valvadex.sigar;

public class Mem {

	public long actualFree;
	public long actualUsed;
	public long free;
	public double freePercent;
	public long ram;
	public long total;
	public long used;
	public double usedPercent;

	/**
	 * No value here is derived; freePercent and usedPercent are printed as stored.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[actualFree=").append(actualFree);
		sb.append(", actualUsed=").append(actualUsed);
		sb.append(", free=").append(free);
		sb.append(", freePercent=").append(freePercent);
		sb.append(", ram=").append(ram);
		sb.append(", total=").append(total);
		sb.append(", used=").append(used);
		sb.append(", usedPercent=").append(usedPercent);
		sb.append("]");
		return sb.toString();
	}

}
