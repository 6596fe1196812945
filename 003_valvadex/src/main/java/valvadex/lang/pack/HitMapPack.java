package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The response-time distribution of the transactions that ended in one counter interval: hit[i]
 * counts those whose elapsed time fell in slot i, error[i] those of them that failed. Slot i
 * covers i * SLOT_MS up to (i + 1) * SLOT_MS; the last slot also holds everything slower.
 */
public class HitMapPack extends AbstractPack {
	public static final int SLOTS = 100;
	public static final int SLOT_MS = 100;

	public int[] hit = new int[SLOTS];
	public int[] error = new int[SLOTS];

	/**
	 * Turns an elapsed time in ms into its slot. For example 250 goes to slot 2, 0 or a negative
	 * time to slot 0, and 10000 or more to slot 99.
	 */
	public static int slot(int elapsed) {
		if (elapsed <= 0)
			return 0;
		int i = elapsed / SLOT_MS;
		return i < SLOTS ? i : SLOTS - 1;
	}

	public int getPackType() {
		return PackEnum.HITMAP;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		// The slot count goes first, so read() sizes both arrays from the stream rather than from
		// SLOTS. error must be at least as long as hit.
		out.writeShort(hit.length);
		for (int i = 0; i < hit.length; i++) {
			out.writeInt(hit[i]);
			out.writeInt(error[i]);
		}
	}

	public Pack read(DataInputX in) throws IOException {
		super.read(in);
		int n = in.readShort();
		hit = new int[n];
		error = new int[n];
		// Each slot is read as a hit and error pair, in the same interleaved order write() used.
		for (int i = 0; i < n; i++) {
			hit[i] = in.readInt();
			error[i] = in.readInt();
		}
		return this;
	}

	@Override
	public String toString() {
		int count = 0;
		int err = 0;
		for (int i = 0; i < hit.length; i++) {
			count += hit[i];
			err += error[i];
		}
		return super.toString() + " count=" + count + " error=" + err;
	}
}
