package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The statistics of one called URL on one host and port over a stat interval. time_sqr_sum is the
 * sum of the squared times; service is the service of the last call.
 */
public class HttpcRec {
	public int url;
	public int host;
	public int port;
	public int count_total;
	public int count_error;
	public long time_sum;
	/**
	 * Together with time_sum and count_total this gives the variance. For times 2 and 4: sum 6,
	 * squares 20, mean 3, variance 20/2 - 9 = 1.
	 */
	public long time_sqr_sum;
	public int time_min;
	public int time_max;
	public int service;

	public void setUrlHostPort(int url, int host, int port) {
		this.url = url;
		this.host = host;
		this.port = port;
	}

	/**
	 * The record has no length or tags. read() must take the fields in this same order, or every
	 * later record shifts.
	 */
	void write(DataOutputX out) throws IOException {
		out.writeInt(url);
		out.writeInt(host);
		out.writeInt(port);
		out.writeInt(count_total);
		out.writeInt(count_error);
		out.writeLong(time_sum);
		out.writeLong(time_sqr_sum);
		out.writeInt(time_min);
		out.writeInt(time_max);
		out.writeInt(service);
	}

	HttpcRec read(DataInputX in) throws IOException {
		url = in.readInt();
		host = in.readInt();
		port = in.readInt();
		count_total = in.readInt();
		count_error = in.readInt();
		time_sum = in.readLong();
		time_sqr_sum = in.readLong();
		time_min = in.readInt();
		time_max = in.readInt();
		service = in.readInt();
		return this;
	}
}
