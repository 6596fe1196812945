/*
 * Mutable holder of connection counts as int fields: two totals followed by counts per connection
 * state, printed by toString as name=value pairs.
 */
package valvadex.sigar;

public class NetStat {

	public int allInboundTotal;
	public int allOutboutTotal;
	public int established;
	public int close;
	public int closeWait;
	public int bound;
	public int finWait1;
	public int finWait2;
	public int timeWait;

	/**
	 * Keys copy the field names exactly, so allOutboutTotal appears in output under that spelling.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[allInboundTotal=").append(allInboundTotal);
		sb.append(", allOutboutTotal=").append(allOutboutTotal);
		sb.append(", established=").append(established);
		sb.append(", close=").append(close);
		sb.append(", closeWait=").append(closeWait);
		sb.append(", bound=").append(bound);
		sb.append(", finWait1=").append(finWait1);
		sb.append(", finWait2=").append(finWait2);
		sb.append(", timeWait=").append(timeWait);
		sb.append("]");
		return sb.toString();
	}

}
