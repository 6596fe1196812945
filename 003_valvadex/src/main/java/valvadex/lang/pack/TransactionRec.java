/*
 * Holds one service's counters for a stat interval and writes them as a fixed run: hash, two int
 * counts, two long time sums, then time_max.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The statistics of one service (URL hash) over a stat interval.
 */
public class TransactionRec {
	public int hash;
	public int count_total;
	public int count_error;
	public long time_sum;
	public long time_sqr_sum;
	public int time_max;

	public void setUrlHash(int hash) {
		this.hash = hash;
	}

	/**
	 * Package-private, so only this package serializes the record; the field order must match
	 * read() exactly.
	 */
	void write(DataOutputX out) throws IOException {
		out.writeInt(hash);
		out.writeInt(count_total);
		out.writeInt(count_error);
		out.writeLong(time_sum);
		out.writeLong(time_sqr_sum);
		out.writeInt(time_max);
	}

	/**
	 * Fills this record in place and returns it, so a caller can chain new
	 * TransactionRec().read(in).
	 */
	TransactionRec read(DataInputX in) throws IOException {
		hash = in.readInt();
		count_total = in.readInt();
		count_error = in.readInt();
		time_sum = in.readLong();
		time_sqr_sum = in.readLong();
		time_max = in.readInt();
		return this;
	}

	public String toString() {
		return "{service=" + hash + " count=" + count_total + " error=" + count_error + " time=" + time_sum + "}";
	}
}
