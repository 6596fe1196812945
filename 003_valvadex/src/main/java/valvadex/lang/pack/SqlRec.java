package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The statistics of one SQL statement on one connection (dbc) over a stat interval. service is the
 * service that last ran it (v1) or ran it slowest (v2); the v2 form also carries the slowest and
 * the last failing transaction.
 */
public class SqlRec {
	public int dbc;
	public int sql;
	public int count_total;
	public int count_error;
	public long time_sum;
	public long time_sqr_sum;
	public int time_min;
	public int time_max;
	public int fetch_count;
	public long fetch_time;
	public int update_count;
	public int service;
	public long txid_slowest;
	public long txid_error;

	public void setDbcSql(int dbc, int sql) {
		this.dbc = dbc;
		this.sql = sql;
	}

	/**
	 * The v2 flag is not stored in the record. The pack writes it once and passes it to every
	 * record, so write() and read() must get the same flag.
	 */
	void write(DataOutputX out, boolean v2) throws IOException {
		out.writeInt(dbc);
		out.writeInt(sql);
		out.writeInt(count_total);
		out.writeInt(count_error);
		out.writeLong(time_sum);
		out.writeLong(time_sqr_sum);
		out.writeInt(time_min);
		out.writeInt(time_max);
		out.writeInt(fetch_count);
		out.writeLong(fetch_time);
		out.writeInt(update_count);
		out.writeInt(service);
		// v2 appends two longs after service, so v1 and v2 records differ in length.
		if (v2) {
			out.writeLong(txid_slowest);
			out.writeLong(txid_error);
		}
	}

	SqlRec read(DataInputX in, boolean v2) throws IOException {
		dbc = in.readInt();
		sql = in.readInt();
		count_total = in.readInt();
		count_error = in.readInt();
		time_sum = in.readLong();
		time_sqr_sum = in.readLong();
		time_min = in.readInt();
		time_max = in.readInt();
		fetch_count = in.readInt();
		fetch_time = in.readLong();
		update_count = in.readInt();
		service = in.readInt();
		// When v2 is false, the two txids stay 0 on a new record.
		if (v2) {
			txid_slowest = in.readLong();
			txid_error = in.readLong();
		}
		return this;
	}
}
