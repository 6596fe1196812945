package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A SQL statement run on the connection dbc; hash names the statement with its literals taken
 * out. p1 holds those literals and p2 the bound parameters, pcrc the checksum over both; xtype
 * says how the parameters are encoded. error is the error's hash, 0 for none.
 */
public class SqlStepX extends Step {
	public int dbc;
	public int hash;
	/**
	 * Written before p1 and p2, so a reader learns the encoding before the bytes.
	 */
	public byte xtype;
	public byte[] p1;
	public byte[] p2;
	public byte pcrc;
	public int elapsed;
	public long error;

	public byte getStepType() {
		return StepEnum.SQL_X;
	}

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * Order is dbc, hash, xtype, p1, p2, pcrc, elapsed, error; read must take them in the same
	 * order.
	 */
	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(dbc);
		out.writeInt(hash);
		out.writeByte(xtype);
		out.writeBlob(p1);
		out.writeBlob(p2);
		out.writeByte(pcrc);
		out.writeInt(elapsed);
		out.writeLong(error);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		dbc = in.readInt();
		hash = in.readInt();
		xtype = in.readByte();
		p1 = in.readBlob();
		p2 = in.readBlob();
		pcrc = in.readByte();
		elapsed = in.readInt();
		error = in.readLong();
		return this;
	}

	@Override
	public String toString() {
		// Leaves out xtype, p1, p2 and pcrc.
		return super.toString() + " dbc=" + dbc + " hash=" + hash + " elapsed=" + elapsed + " error=" + error;
	}
}
