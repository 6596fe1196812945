/*
 * Serializes a traced transaction: write emits the base fields, a presence flag, the TxRecord when
 * present, then the steps as one blob, and read consumes them in the same order, so both sides
 * must change together.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;

/**
 * A traced transaction: its record and its steps, as Step.toBytes wrote them.
 */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction;
	public byte[] steps;

	public int getPackType() {
		return PackEnum.PROFILE;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		// The flag lets a pack carry steps without a record; read builds a TxRecord only when the
		// flag is true.
		out.writeBoolean(transaction != null);
		if (transaction != null) {
			transaction.write(out);
		}
		out.writeBlob(steps);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		if (in.readBoolean()) {
			transaction = new TxRecord().read(in);
		}
		steps = in.readBlob();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " " + transaction + " steps=" + (steps == null ? 0 : steps.length) + "B";
	}
}
