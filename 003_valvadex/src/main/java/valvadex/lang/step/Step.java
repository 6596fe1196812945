package valvadex.lang.step;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One entry of a transaction's profile. index is its place in the profile, parent the index of the
 * step it ran under (-1 at the top), start_time its start in ms from the transaction's start.
 * DataOutputX.writeStep writes the type code (see {@link StepEnum}) and then the body write()
 * produces.
 */
public abstract class Step {
	public int index;
	public int parent;
	public int start_time;
	/** Collector state (the step did not fit in the profile when pushed); not sent. */
	public boolean drop;

	public abstract byte getStepType();

	/**
	 * The step's duration in ms; 0 for steps that only mark a point in time.
	 */
	public int getElapsed() {
		return 0;
	}

	/**
	 * Subclasses call super.write first and append their own fields, and read mirrors this. drop
	 * is never written, so it is false on a step that was read.
	 */
	public void write(DataOutputX out) throws IOException {
		out.writeInt(index);
		out.writeInt(parent);
		out.writeInt(start_time);
	}

	public Step read(DataInputX in) throws IOException {
		index = in.readInt();
		parent = in.readInt();
		start_time = in.readInt();
		return this;
	}

	/**
	 * The steps one after another, each with its type code.
	 */
	public static byte[] toBytes(Step[] steps) {
		// toBytes declares no IOException, so one from the buffer is rethrown unchecked.
		try {
			DataOutputX out = new DataOutputX();
			for (int i = 0; i < steps.length; i++) {
				// No count is written ahead of the steps; toObjects reads until the bytes run out.
				out.writeStep(steps[i]);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads back what {@link #toBytes(Step[])} wrote.
	 */
	public static Step[] toObjects(byte[] b) throws IOException {
		DataInputX in = new DataInputX(b);
		List<Step> steps = new ArrayList<Step>();
		// With no count in the data, steps are read while bytes remain. An empty array gives an
		// empty result.
		while (in.available() > 0) {
			steps.add(in.readStep());
		}
		return steps.toArray(new Step[steps.size()]);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " index=" + index + " parent=" + parent + " start_time=" + start_time;
	}
}
