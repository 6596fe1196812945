package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A step named by one hash (a text the server resolves) that lasted elapsed ms.
 */
public abstract class HashStep extends Step {
	public int hash;
	public int elapsed;

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * Adds hash then elapsed after the common Step fields. DBCStep and MethodStepX share this body
	 * and differ only in type code.
	 */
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
