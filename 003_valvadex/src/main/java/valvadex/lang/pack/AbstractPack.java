package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The header every pack carries: the project code, the agent (oid, okind, onode) and the time.
 * Subclasses write and read their own fields after it.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public int okind;
	public int onode;
	public long time;

	/**
	 * A fixed 28-byte header: 8 + 4 + 4 + 4 + 8. read takes the fields in this same order.
	 */
	public void write(DataOutputX out) throws IOException {
		out.writeLong(pcode);
		out.writeInt(oid);
		out.writeInt(okind);
		out.writeInt(onode);
		out.writeLong(time);
	}

	/**
	 * Returns this, so a freshly created pack can be read and used in one expression.
	 */
	public Pack read(DataInputX in) throws IOException {
		pcode = in.readLong();
		oid = in.readInt();
		okind = in.readInt();
		onode = in.readInt();
		time = in.readLong();
		return this;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " type=" + getPackType() + " oid=" + oid + " time=" + time;
	}
}
