/*
 * Encodes per-service records as an int count followed by each TransactionRec's own encoding, and
 * read rebuilds a new list from that count. StatTransactionPack1 appends its fields after this
 * body.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The per-service statistics of one interval.
 */
public class StatTransactionPack extends AbstractPack {
	public List<TransactionRec> records = new ArrayList<TransactionRec>();

	public int getPackType() {
		return PackEnum.STAT_TRANSACTION;
	}

	public void setRecords(List<TransactionRec> records) {
		this.records = records;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			records.get(i).write(out);
		}
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		int n = in.readInt();
		records = new ArrayList<TransactionRec>(n);
		for (int i = 0; i < n; i++) {
			records.add(new TransactionRec().read(in));
		}
		return this;
	}

	@Override
	public String toString() {
		// Prints every record in full, where the other stat packs print only a count.
		return super.toString() + " records=" + records;
	}
}
