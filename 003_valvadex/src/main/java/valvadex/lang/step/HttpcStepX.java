package valvadex.lang.step;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An outgoing HTTP call. url and host are hashes of their texts; stepId links the call to the
 * transaction it reaches on the other agent; start_cpu and start_mem are the thread's CPU time
 * and allocation at the start, from the transaction's start. error is the error's hash, 0 for none.
 */
public class HttpcStepX extends Step {
	public long stepId;
	public int url;
	public int host;
	public int port;
	public int status;
	public int elapsed;
	/**
	 * Both are ints measured from the transaction's start, not absolute values.
	 */
	public int start_cpu;
	public int start_mem;
	public long error;
	public String driver;
	public String param;

	public byte getStepType() {
		return StepEnum.HTTPC_X;
	}

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * Body after the common fields: stepId, five ints in this order, the three ints of timing and
	 * memory, the error long, then driver and param as texts. read must match.
	 */
	public void write(DataOutputX out) throws IOException {
		super.write(out);
		out.writeLong(stepId);
		out.writeInt(url);
		out.writeInt(host);
		out.writeInt(port);
		out.writeInt(status);
		out.writeInt(elapsed);
		out.writeInt(start_cpu);
		out.writeInt(start_mem);
		out.writeLong(error);
		out.writeText(driver);
		out.writeText(param);
	}

	public Step read(DataInputX in) throws IOException {
		super.read(in);
		stepId = in.readLong();
		url = in.readInt();
		host = in.readInt();
		port = in.readInt();
		status = in.readInt();
		elapsed = in.readInt();
		start_cpu = in.readInt();
		start_mem = in.readInt();
		error = in.readLong();
		driver = in.readText();
		param = in.readText();
		return this;
	}

	@Override
	public String toString() {
		// Leaves out stepId, start_cpu, start_mem, driver and param.
		return super.toString() + " url=" + url + " host=" + host + " port=" + port + " status=" + status
				+ " elapsed=" + elapsed + " error=" + error;
	}
}
