package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The opening of a database connection; hash names its URL.
 */
public class DBCStep extends Step {
	public int hash;
	public int elapsed;

	public byte getStepType() {
		return StepEnum.DBC;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(elapsed);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		hash = in.readInt();
		elapsed = in.readInt();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " hash=" + hash + " elapsed=" + elapsed;
	}
}
