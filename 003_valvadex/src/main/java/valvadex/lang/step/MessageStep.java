package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A message in the profile: hash names its title (sent as a text), desc is its body, time an
 * elapsed time and value a number it reports.
 */
public class MessageStep extends Step {
	public int hash;
	public int time;
	public int value;
	public String desc;

	public byte getStepType() {
		return StepEnum.MESSAGE;
	}

	/**
	 * time serves as the duration, so a message counts toward elapsed time like a timed step.
	 */
	public int getElapsed() {
		return time;
	}

	/**
	 * Order is hash, time, value, desc; read takes them back in the same order.
	 */
	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeInt(time);
		out.writeInt(value);
		out.writeText(desc);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		hash = in.readInt();
		time = in.readInt();
		value = in.readInt();
		desc = in.readText();
		return this;
	}

	@Override
	public String toString() {
		return super.toString() + " hash=" + hash + " time=" + time + " value=" + value + " desc=" + desc;
	}
}
