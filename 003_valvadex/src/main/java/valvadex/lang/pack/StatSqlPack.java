package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The SQL statistics of one interval. The 1-minute variant (its own type code) covers the minute
 * from dataStartTime to time.
 */
public class StatSqlPack extends AbstractPack {
	private final short type;
	public long dataStartTime;
	public boolean v2;
	public List<SqlRec> records = new ArrayList<SqlRec>();

	public StatSqlPack() {
		this(PackEnum.STAT_SQL);
	}

	public StatSqlPack(short type) {
		this.type = type;
	}

	public int getPackType() {
		return type;
	}

	/**
	 * v2 records also carry the slowest and the last failing transaction.
	 */
	public void setRecords(List<SqlRec> records, boolean v2) {
		this.records = records;
		this.v2 = v2;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(dataStartTime);
		// The flag precedes the records and covers all of them. read() needs it before the first
		// record to know which layout follows.
		out.writeBoolean(v2);
		out.writeInt(records.size());
		for (int i = 0; i < records.size(); i++) {
			records.get(i).write(out, v2);
		}
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		dataStartTime = in.readLong();
		v2 = in.readBoolean();
		int n = in.readInt();
		records = new ArrayList<SqlRec>(n);
		for (int i = 0; i < n; i++) {
			records.add(new SqlRec().read(in, v2));
		}
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " dataStartTime=" + dataStartTime + " v2=" + v2 + " records=" + records.size();
	}
}
