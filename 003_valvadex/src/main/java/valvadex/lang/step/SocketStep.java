/*
 * Records one socket connect after the step header. It is written and read in the order ipaddr
 * blob, port, elapsed, error.
 */
package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A socket connect to ipaddr (the address bytes) and port; error is the error's hash, 0 for none.
 */
public class SocketStep extends Step {
	public byte[] ipaddr;
	public int port;
	public int elapsed;
	public long error;

	public byte getStepType() {
		return StepEnum.SOCKET;
	}

	/**
	 * Reports elapsed as the step's duration, in place of the Step default of 0.
	 */
	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeBlob(ipaddr);
		out.writeInt(port);
		out.writeInt(elapsed);
		out.writeLong(error);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		ipaddr = in.readBlob();
		port = in.readInt();
		elapsed = in.readInt();
		error = in.readLong();
		return this;
	}

	@Override
	public String toString() {
		// Leaves out ipaddr, so two connects that differ only in address print alike.
		return super.toString() + " port=" + port + " elapsed=" + elapsed + " error=" + error;
	}
}
