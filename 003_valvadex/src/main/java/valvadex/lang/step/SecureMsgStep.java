/*
 * Carries an encrypted message body after the step header. The order is hash, the bytes as a blob,
 * then the one-byte crc, read back in that order.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A message whose body (value) is encrypted; crc is the XOR of the plain bytes.
 */
public class SecureMsgStep extends Step {
	public int hash;
	public byte[] value;
	public byte crc;

	/**
	 * getElapsed is left at the Step default, so this step counts as a point in time with 0 ms.
	 */
	public byte getStepType() {
		return StepEnum.SECURE_MSG;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeInt(hash);
		out.writeBlob(value);
		out.writeByte(crc);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		hash = in.readInt();
		value = in.readBlob();
		crc = in.readByte();
		return this;
	}

	@Override
	public String toString() {
		// Prints the body's length in bytes, never its content.
		return super.toString() + " hash=" + hash + " value=" + (value == null ? 0 : value.length) + "B crc=" + crc;
	}
}
