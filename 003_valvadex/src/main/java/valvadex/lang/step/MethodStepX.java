package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A traced method call; hash names the method.
 */
public class MethodStepX extends Step {
	public int hash;
	public int elapsed;

	public byte getStepType() {
		return StepEnum.METHOD_X;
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
