/*
 * Mutable holder of per-interface traffic counters, all long and grouped by the rx and tx
 * prefixes, six of the first and seven of the second.
 */
package valvadex.sigar;

public class NetInterfaceStat {

	public long rxBytes;
	public long rxDropped;
	public long rxErrors;
	public long rxFrame;
	public long rxOverruns;
	public long rxPackets;
	public long txBytes;
	public long txCarrier;
	public long txCollisions;
	public long txDropped;
	public long txErrors;
	public long txOverruns;
	public long txPackets;

	/**
	 * Emits the rx fields first, then the tx fields, each as name=value in declaration order;
	 * values are printed raw, with no rates or differences computed.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[rxBytes=").append(rxBytes);
		sb.append(", rxDropped=").append(rxDropped);
		sb.append(", rxErrors=").append(rxErrors);
		sb.append(", rxFrame=").append(rxFrame);
		sb.append(", rxOverruns=").append(rxOverruns);
		sb.append(", rxPackets=").append(rxPackets);
		sb.append(", txBytes=").append(txBytes);
		sb.append(", txCarrier=").append(txCarrier);
		sb.append(", txCollisions=").append(txCollisions);
		sb.append(", txDropped=").append(txDropped);
		sb.append(", txErrors=").append(txErrors);
		sb.append(", txOverruns=").append(txOverruns);
		sb.append(", txPackets=").append(txPackets);
		sb.append("]");
		return sb.toString();
	}

}
