/*
 * Mutable record of one network interface's settings, nearly all held as strings, with metric the
 * only numeric field; toString lists each field in declaration order.
 */
package valvadex.sigar;

public class NetInterfaceConfig {

	public String name;
	public String netmask;
	public String address;
	public String broadcast;
	public String description;
	public String destination;
	public String hwaddr;
	public long metric;
	public String type;

	/**
	 * Null string fields print as the text null, since StringBuffer.append renders a null String
	 * that way.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[name=").append(name);
		sb.append(", netmask=").append(netmask);
		sb.append(", address=").append(address);
		sb.append(", broadcast=").append(broadcast);
		sb.append(", description=").append(description);
		sb.append(", destination=").append(destination);
		sb.append(", hwaddr=").append(hwaddr);
		sb.append(", metric=").append(metric);
		sb.append(", type=").append(type);
		sb.append("]");
		return sb.toString();
	}

}
