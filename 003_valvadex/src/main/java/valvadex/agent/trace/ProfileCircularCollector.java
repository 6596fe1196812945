/*
 * Records profile steps in a fixed ring that overwrites the oldest entries once full. Each step
 * gets an ever-growing index and the index of the innermost open push as its parent. pop restores
 * the parent, so push/pop must nest. getSteps and getLastSteps return entries from oldest to
 * newest.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.Step;

public class ProfileCircularCollector implements IProfileCollector {

	/**
	 * Ring size, taken from configuration when the collector is created.
	 */
	protected final int BUFFER_LEN = ConfTrace.trace_step_max_count;
	protected final Step[] buffer = new Step[BUFFER_LEN];

	public int loop = 0;
	public int position = 0;
	public int this_index = 0;
	/**
	 * -1 marks top level: steps added before any push have no parent.
	 */
	public int parent_index = -1;

	public ProfileCircularCollector() {
	}

	public boolean hasStep() {
		return position > 0;
	}

	/**
	 * Wraps to slot 0 once full and counts the lap in loop; the step becomes parent of later steps
	 * until popped.
	 */
	public synchronized void push(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		parent_index = this_index;
		buffer[position] = step;
		position++;
		this_index++;
	}

	/**
	 * Same as push, but parent_index is left unchanged, so later steps are siblings.
	 */
	public synchronized void add(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		buffer[position] = step;
		position++;
		this_index++;
	}
	/**
	 * Stores the step keeping its own index and parent, yet still advances this_index so later
	 * numbering stays in sequence.
	 */
	public synchronized void justAdd(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		buffer[position] = step;
		position++;
		this_index++;
	}
	
	
	public synchronized void addTail(Step step) {
		if (position >= BUFFER_LEN) {
			loop++;
			position = 0;
		}
		step.index = this_index;
		step.parent = parent_index;
		buffer[position] = step;
		position++;
		this_index++;
	}


	/**
	 * Only restores the parent; the step was already stored at push time.
	 */
	public synchronized void pop(Step step) {
		parent_index = step.parent;
	}

	/**
	 * Before any wrap, copies the last min(n, position) entries. After a wrap it walks backward
	 * and wraps to the end. With length 4, position 1 and n 3, it fills slots 0, 3 and 2 into
	 * buff[2], buff[1] and buff[0].
	 */
	public synchronized Step[] getLastSteps(int n) {
		int x, y, cnt;
		Step[] buff;

		if (loop == 0) {
			cnt = position > n ? n : position;
			buff = new Step[cnt];
			x = position - cnt;
			for (int i = 0; i < cnt; i++) { // 뒤에서 n개수
				buff[i] = buffer[x + i];
			}
		} else {
			x = position - 1;
			y = n - 1;
			buff = new Step[n];
			while (y >= 0) {
				if (x < 0)
					x = BUFFER_LEN - 1;
				buff[y--] = buffer[x--];
			}
		}
		return buff;
	}

	/**
	 * Before wrapping returns only filled slots. After wrapping it rotates so the oldest comes
	 * first: length 4, position 1 gives buffer[1..3] then buffer[0].
	 */
	public synchronized Step[] getSteps() {
		if (loop == 0) {
			if (position >= buffer.length)
				return buffer;

			int cnt = position;
			Step[] buff = new Step[cnt];
			if (position > 0)
				System.arraycopy(buffer, 0, buff, 0, position);
			return buff;
		} else {
			if (position == 0)
				return buffer;
			Step[] buff = new Step[BUFFER_LEN];
			System.arraycopy(buffer, position, buff, 0, BUFFER_LEN - position);
			System.arraycopy(buffer, 0, buff, BUFFER_LEN - position, position);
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

	public synchronized void append(Step[] steps) {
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
		return 0;
	}

	@Override
	public int length() {
		// Total steps ever stored, including overwritten ones: loop 2, length 4, position 1 gives
		// 9.
		return loop * BUFFER_LEN + position;
	}

}
