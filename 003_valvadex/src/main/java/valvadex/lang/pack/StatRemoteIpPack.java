package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

/**
 * Requests per remote IPv4 address (as an int) over one interval. The 1-minute variant (its own
 * type code) covers the minute from dataStartTime to time.
 */
public class StatRemoteIpPack extends AbstractPack {
	private final short type;
	public long dataStartTime;
	public IntIntMap iptable = new IntIntMap();

	public StatRemoteIpPack() {
		this(PackEnum.STAT_REMOTE_IP);
	}

	public StatRemoteIpPack(short type) {
		this.type = type;
	}

	public int getPackType() {
		return type;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(dataStartTime);
		// The size comes first, then one ip and count pair per key in the map's enumeration order.
		// read() does not depend on that order.
		out.writeInt(iptable.size());
		IntEnumer en = iptable.keys();
		while (en.hasMoreElements()) {
			int ip = en.nextInt();
			out.writeInt(ip);
			out.writeInt(iptable.get(ip));
		}
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		dataStartTime = in.readLong();
		int n = in.readInt();
		// A fresh table, so addresses from an earlier read do not remain.
		iptable = new IntIntMap();
		for (int i = 0; i < n; i++) {
			int ip = in.readInt();
			iptable.put(ip, in.readInt());
		}
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " dataStartTime=" + dataStartTime + " ips=" + iptable.size();
	}
}
