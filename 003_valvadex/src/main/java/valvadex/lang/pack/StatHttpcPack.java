/*
 * One class serves both the interval and the 1-minute codes: the code given at construction is
 * what getPackType reports, so PackEnum.create passes on the code it read. The body is
 * dataStartTime, a record count, then each HttpcRec in list order, and read takes them back in
 * that order.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The HTTP-call statistics of one interval. The 1-minute variant (its own type code) covers the
 * minute from dataStartTime to time.
 */
public class StatHttpcPack extends AbstractPack {
	private final short type;
	public long dataStartTime;
	public List<HttpcRec> records = new ArrayList<HttpcRec>();

	public StatHttpcPack() {
		this(PackEnum.STAT_HTTPC);
	}

	public StatHttpcPack(short type) {
		this.type = type;
	}

	public int getPackType() {
		return type;
	}

	public void setRecords(List<HttpcRec> records) {
		this.records = records;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(dataStartTime);
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			records.get(i).write(out);
		}
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		dataStartTime = in.readLong();
		int n = in.readInt();
		// The list is rebuilt with a fresh HttpcRec per record, replacing any list set earlier.
		records = new ArrayList<HttpcRec>(n);
		for (int i = 0; i < n; i++) {
			records.add(new HttpcRec().read(in));
		}
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " dataStartTime=" + dataStartTime + " records=" + records.size();
	}
}
