package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The per-service statistics with the multi-tier trace spec (its hash) and the stat version. The
 * 1-minute variant (its own type code) covers the minute from dataStartTime to time.
 */
public class StatTransactionPack1 extends StatTransactionPack {
	/**
	 * Fixed by the constructor and returned by getPackType, so the same body can go out under the
	 * 1-minute code or another type code.
	 */
	private final short type;
	public long dataStartTime;
	public int spec;
	public byte version;

	public StatTransactionPack1() {
		this(PackEnum.STAT_TRANSACTION_1);
	}

	public StatTransactionPack1(short type) {
		this.type = type;
	}

	public int getPackType() {
		return type;
	}

	/**
	 * Appends a long, an int and a byte after the parent's body; read must take them back in this
	 * order.
	 */
	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(dataStartTime);
		out.writeInt(spec);
		out.writeByte(version);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		dataStartTime = in.readLong();
		spec = in.readInt();
		version = in.readByte();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " dataStartTime=" + dataStartTime + " spec=" + spec + " version=" + version;
	}
}
