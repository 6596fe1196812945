package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A chunk of the steps of a transaction too large for one profile, sent while it still runs:
 * splitIndex counts the chunks of the txid from 0, and the profile sent at its end
 * (ProfilePack) carries the last steps.
 */
public class ProfileStepPack extends AbstractPack {
	public long txid;
	public int splitIndex;
	public byte[] steps;

	public int getPackType() {
		return PackEnum.PROFILE_STEP;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(txid);
		// splitIndex follows txid, so the chunks of one transaction can be ordered from 0 upward.
		// read() must keep this same order.
		out.writeInt(splitIndex);
		out.writeBlob(steps);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		txid = in.readLong();
		splitIndex = in.readInt();
		steps = in.readBlob();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " txid=" + txid + " split=" + splitIndex + " steps="
				+ (steps == null ? 0 : steps.length) + "B";
	}
}
