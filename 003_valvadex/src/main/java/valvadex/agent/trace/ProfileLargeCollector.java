/*
 * Collects steps for a long transaction in fixed chunks. Each full chunk is handed to
 * ProfileStepThread under the transaction id with a rising split number, and a fresh chunk starts.
 * push only numbers a step; the step is stored when pop is called, so open steps land after their
 * children. The numbering in position spans every chunk.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.ProfileStepThread;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;

public class ProfileLargeCollector implements IProfileCollector {

	/**
	 * Chunk size; each split holds this many steps.
	 */
	protected int BUFFER_MAX = ConfTrace.trace_step_max_count;
	protected Step[] buffer = new Step[BUFFER_MAX];
	protected int buffer_pos;

	public int split_count = 0;
	public int position = 0;
	public int parent_index = -1;
	/**
	 * Supplies the txid for every chunk sent.
	 */
	private TraceContext parent;

	ProfileLargeCollector(TraceContext parent) {
		this.parent = parent;
	}

	public boolean hasStep() {
		return position > 0;
	}

	/**
	 * Reserves an index and makes it the current parent without storing the step.
	 */
	public synchronized void push(Step step) {
		step.index = position;
		step.parent = parent_index;
		parent_index = position;
		position++;
	}

	/**
	 * Flushes only when the next step would overflow, so a full chunk stays in place until another
	 * step arrives.
	 */
	public synchronized void add(Step step) {
		if (buffer_pos >= BUFFER_MAX) {
			send(split_count, buffer);
			buffer = new Step[BUFFER_MAX];
			buffer_pos = 0;
			split_count++;
		}
		step.index = position;
		step.parent = parent_index;
		buffer[buffer_pos] = step;
		buffer_pos++;
		position++;

	}

	public synchronized void justAdd(Step step) {
		if (buffer_pos >= BUFFER_MAX) {
			send(split_count, buffer);
			buffer = new Step[BUFFER_MAX];
			buffer_pos = 0;
			split_count++;
		}
		buffer[buffer_pos] = step;
		buffer_pos++;
		position++;
	}
	
	public void append(Step step) {
		add(step);
	}
	
	public void addTail(Step step) {
		add(step);
	}

	/**
	 * Stores the finished step, flushing first if the chunk is full, and reopens its parent.
	 */
	public synchronized void pop(Step step) {
		if (buffer_pos >= BUFFER_MAX) {
			send(split_count, buffer);
			buffer = new Step[BUFFER_MAX];
			buffer_pos = 0;
			split_count++;
		}
		buffer[buffer_pos] = step;
		buffer_pos++;
		parent_index = step.parent;
	}

	static ProfileStepThread profile = ProfileStepThread.getInstance();

	/**
	 * inx is the split number, counting from 0 in the order chunks fill.
	 */
	private void send(int inx, Step[] buff) {
		profile.add(DateUtil.currentTime(), parent.txid, inx, buff);
	}

	/**
	 * Sees only the current chunk, so it can return fewer than n just after a flush.
	 */
	public synchronized Step[] getLastSteps(int n) {
		int cnt = buffer_pos > n ? n : buffer_pos;
		Step[] buff = new Step[cnt];
		int x = buffer_pos - cnt;
		for (int i = 0; i < cnt; i++) { // 뒤에서 n개수
			buff[i] = buffer[x + i];
		}
		return buff;
	}

	/**
	 * Returns the unsent chunk only; earlier chunks have already gone to ProfileStepThread.
	 */
	public synchronized Step[] getSteps() {
		if (buffer_pos >= buffer.length)
			return buffer;

		int cnt = buffer_pos;
		Step[] buff = new Step[cnt];
		if (buffer_pos > 0)
			System.arraycopy(buffer, 0, buff, 0, buffer_pos);
		return buff;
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

	/**
	 * Shifts each step's start_time by the parent's offset before numbering it here.
	 */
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
		return split_count;
	}

	/**
	 * Counts every numbered step across all chunks.
	 */
	@Override
	public int length() {
		return position;
	}

}
