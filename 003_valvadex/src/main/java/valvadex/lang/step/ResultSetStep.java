/*
 * Records one result-set fetch as four ints after the common step header. write() and read() keep
 * the same order: dbc, sqlhash, fetch, elapsed.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The fetch of a result set: fetch rows of the statement sqlhash on the connection dbc.
 */
public class ResultSetStep extends Step {
	public int dbc;
	public int sqlhash;
	public int fetch;
	public int elapsed;

	public byte getStepType() {
		return StepEnum.RESULTSET;
	}

	/**
	 * Reports elapsed as the step's duration, in place of the Step default of 0.
	 */
	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(dbc);
		out.writeInt(sqlhash);
		out.writeInt(fetch);
		out.writeInt(elapsed);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		dbc = in.readInt();
		sqlhash = in.readInt();
		fetch = in.readInt();
		elapsed = in.readInt();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " dbc=" + dbc + " sqlhash=" + sqlhash + " fetch=" + fetch + " elapsed=" + elapsed;
	}
}
