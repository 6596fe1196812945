package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A batch of packs: records holds recordCount packs as DataOutputX.writePack wrote them, one after
 * another; status 0 means plain, any other value names the compression applied to records (1 the
 * default one of CompressUtil, others a log-sink ZipMod's id).
 */
public class ZipPack extends AbstractPack {
	/**
	 * Not derived from records; the writer must keep it equal to the number of packs inside.
	 */
	public int recordCount;
	public byte status;
	public byte[] records;

	public int getPackType() {
		return PackEnum.ZIP;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(recordCount);
		out.writeByte(status);
		out.writeBlob(records);
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		recordCount = in.readInt();
		status = in.readByte();
		records = in.readBlob();
		return this;
	}

	@Override
	public String toString() {
		// bytes is the length as stored, so it is the compressed size whenever status is not 0.
		return super.toString() + " status=" + status + " records=" + recordCount + " bytes="
				+ (records == null ? 0 : records.length);
	}
}
