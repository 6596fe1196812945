/*
 * Splits a very long transaction into virtual child transactions. Steps fill a child buffer, and
 * when it is full the chunk goes to ProfileVirtualTxThread under a new txid. A MessageStep
 * recording the child's name, id, start and duration is then added to a parent buffer. Full parent
 * buffers go to ProfileStepThread under the real txid. push only numbers; pop stores the step.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProfileStepThread;
import valvadex.agent.data.ProfileVirtualTxThread;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class ProfileSplitTxCollector implements IProfileCollector {

	protected int BUFFER_MAX = ConfTrace.trace_step_max_count;
	/**
	 * Holds the MessageSteps that link the parent to each child chunk.
	 */
	protected Step[] bufferParent = new Step[BUFFER_MAX];
	/**
	 * Holds the current child chunk; the unsent part is what getSteps and getLastSteps report.
	 */
	protected Step[] bufferChild = new Step[BUFFER_MAX];
	protected int bufferParentPos;
	public int bufferChildPos;

	public int parent_step_split_count = 0;
	/**
	 * Starts at 1, so the first child is named service_name-1.
	 */
	public int child_split_tx_num = 1;
	public int parent_index = -1;
	/**
	 * Step index shared by every chunk of the transaction.
	 */
	protected int child_index;
	private TraceContext parent;

	ProfileSplitTxCollector(TraceContext parent) {
		this.parent = parent;
	}

	public boolean hasStep() {
		return bufferChildPos > 0 || bufferParentPos > 0;
	}

	/**
	 * Numbers the step and makes it the current parent without storing it.
	 */
	public synchronized void push(Step step) {
		step.parent = parent_index;
		step.index = child_index;
		parent_index = step.index;
		child_index++;
	}

	/**
	 * Flushes the child chunk only when the next step would overflow.
	 */
	public synchronized void add(Step step) {
		if (bufferChildPos >= BUFFER_MAX) {
			send(child_split_tx_num, bufferChild);
			bufferChild = new Step[BUFFER_MAX];
			bufferChildPos = 0;
			child_split_tx_num++;
		}
		step.parent = parent_index;
		step.index = child_index;
		child_index++;
		bufferChild[bufferChildPos] = step;
		bufferChildPos++;
	}
	public synchronized void justAdd(Step step) {
		if (bufferChildPos >= BUFFER_MAX) {
			send(child_split_tx_num, bufferChild);
			bufferChild = new Step[BUFFER_MAX];
			bufferChildPos = 0;
			child_split_tx_num++;
		}
		bufferChild[bufferChildPos] = step;
		bufferChildPos++;
	}

	public void append(Step step) {
		add(step);
	}

	public void addTail(Step step) {
		add(step);
	}

	/**
	 * Stores the finished step, sending the chunk first if full, then restores the parent.
	 */
	public synchronized void pop(Step step) {
		if (bufferChildPos >= BUFFER_MAX) {
			send(child_split_tx_num, bufferChild);
			bufferChild = new Step[BUFFER_MAX];
			bufferChildPos = 0;
			child_split_tx_num++;
		}
		bufferChild[bufferChildPos] = step;
		bufferChildPos++;
		parent_index = step.parent;
	}

	static ProfileStepThread parentProfile = ProfileStepThread.getInstance();
	static ProfileVirtualTxThread profile=ProfileVirtualTxThread.getInstance();
	/**
	 * Elapsed time at which the current child began; send moves it forward.
	 */
	int childStart = 0;
	/**
	 * 0 means the Virtual-Tx text has not been hashed and registered yet.
	 */
	int virtual_tx_hash = 0;

	/**
	 * Child duration is elapsed time now minus childStart. At 5000 ms with childStart 2000, the
	 * child lasts 3000. A MessageStep starting at 2000 with time 3000 is added, and childStart
	 * becomes 5000. A full parent buffer is sent before the new message is stored.
	 */
	private void send(int inx, Step[] buff) {
		int txElapsed = parent.getElapsedTime();
		int childElapsed = txElapsed - childStart;
		String childName = parent.service_name + "-" + inx;
		long childTxid = KeyGen.next();
		profile.add(DateUtil.currentTime(), childName, childTxid, childStart, childElapsed, parent,
				buff);
		if (bufferParentPos >= BUFFER_MAX) {
			sendParent(parent_step_split_count, bufferParent);
			bufferParent = new Step[BUFFER_MAX];
			bufferParentPos = 0;
			parent_step_split_count++;
		}
		// Registers the text once so the hash in each MessageStep can be resolved.
		if (virtual_tx_hash == 0) {
			virtual_tx_hash = HashUtil.hash("Virtual-Tx");
			DataTextAgent.MESSAGE.add(virtual_tx_hash, "Virtual-Tx");
		}

		MessageStep step = new MessageStep();

		step.start_time = childStart;
		step.hash = virtual_tx_hash;
		step.desc = childName + " <" + childTxid + ">";
		step.time = childElapsed;
		
		bufferParent[bufferParentPos] = step;

		bufferParentPos++;

		childStart = txElapsed;
	}

	private void sendParent(int inx, Step[] buff) {
		parentProfile.add(DateUtil.currentTime(), parent.txid, inx, buff);
	}

	/**
	 * Reads only the unsent child chunk.
	 */
	public synchronized Step[] getLastSteps(int n) {
		int cnt = bufferChildPos > n ? n : bufferChildPos;
		Step[] buff = new Step[cnt];
		int x = bufferChildPos - cnt;
		for (int i = 0; i < cnt; i++) { // 뒤에서 n개수
			buff[i] = bufferChild[x + i];
		}
		return buff;
	}

	/**
	 * Parent link messages come first, followed by the child steps not yet sent.
	 */
	public synchronized Step[] getSteps() {
		if (bufferParentPos == 0 && bufferChildPos == 0) {
			return new Step[0];
		} else if (bufferParentPos == 0) {
			if (bufferChildPos >= bufferChild.length)
				return bufferChild;
			int cnt = bufferChildPos;
			Step[] buff = new Step[cnt];
			if (bufferChildPos > 0)
				System.arraycopy(bufferChild, 0, buff, 0, bufferChildPos);
			return buff;
		} else if (bufferChildPos == 0) {
			Step[] buff = new Step[bufferParentPos];
			if (bufferParentPos > 0)
				System.arraycopy(bufferParent, 0, buff, 0, bufferParentPos);
			return buff;
		} else {
			Step[] buff = new Step[bufferParentPos + bufferChildPos];
			System.arraycopy(bufferParent, 0, buff, 0, bufferParentPos);
			System.arraycopy(bufferChild, 0, buff, bufferParentPos, bufferChildPos);
			return buff;
		}
	}

	public byte[] toBytes() {
		return Step.toBytes(getSteps());
	}

	public Step[] getStep4Error() {
		return getLastSteps(5);
	}

	public boolean isReal() {
		return true;
	}

	public void append(Step[] steps) {
		if (steps == null)
			return;
		for (int i = 0; i < steps.length; i++) {
			add(steps[i]);
		}
	}

	public void append(int parentOffsetTime, Step[] steps) {
		if (steps == null)
			return;
		for (int i = 0; i < steps.length; i++) {
			steps[i].start_time += parentOffsetTime;
			add(steps[i]);
		}
	}

	@Override
	public int getSplitCount() {
		return parent_step_split_count;
	}

	@Override
	public int length() {
		// Adds full parent buffers times chunk size to steps waiting in the child buffer.
		return parent_step_split_count * BUFFER_MAX + bufferChildPos;
	}

}
