/*
 * Keeps a bounded profile in one array. Steps fill freely up to the normal count, then pushes
 * beyond it are marked drop. When such a step pops, it may still be stored if it ran long and the
 * heavy limit leaves room. Tail steps may use the full array. Indexes equal array positions, so
 * parent links point into this buffer.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.lang.step.Step;

public class ProfileNormalCollector implements IProfileCollector {

	/**
	 * Sized to the largest limit; normal steps stop at NORMAL_LEN, heavy ones at HEAVY_LEN and
	 * tail steps at the array end.
	 */
	protected Step[] buffer = new Step[ConfTrace.trace_step_max_count];
	protected int NORMAL_LEN = ConfTrace.trace_step_normal_count;
	protected int HEAVY_LEN = ConfTrace.trace_step_heavy_count;
	protected int heavy_time = ConfTrace.trace_step_heavy_time;

	public int position = 0;
	public int parent_index = -1;

	public ProfileNormalCollector() {
	}

	public boolean hasStep() {
		return position > 0;
	}

	/**
	 * Within the normal limit the step is stored and becomes the parent of later steps.
	 */
	public synchronized void push(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			parent_index = position;
			buffer[position] = step;
			position++;
		} else {
			step.drop = true;
			// 위치등의 정보가 필요하므로 parent, child 순서로 수행된 step 정보는 넣지 않고
			// pop 할 때 heavy step 에 대하여 처리하게 한다.
			// heavy step list 에 공간이 있고 수행시간이 임계치를 넘어설 때 저장한다.
		}
	}

	/**
	 * Past the normal limit the step is ignored without being marked.
	 */
	public synchronized void add(Step step) {
		if (position < NORMAL_LEN) {
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	public void justAdd(Step step) {
		if (position < NORMAL_LEN) {
			buffer[position] = step;
			position++;
		}
	}
	
	/**
	 * Renumbers a step from another profile while keeping its relative parent distance: index 3
	 * and parent 1 appended at position 10 become index 10 and parent 8; a negative parent stays
	 * top level.
	 */
	public synchronized void append(Step step) {
		if (position < NORMAL_LEN) {
			if (step.parent >= 0) {
				step.parent += position - step.index;
			}
			step.index = position;
			buffer[position] = step;
			position++;
		}
	}
	
	/**
	 * Bounded by the array length rather than NORMAL_LEN, so tail steps fit after normal and heavy
	 * ones.
	 */
	public synchronized void addTail(Step step){
		if(position<buffer.length){
			step.index = position;
			step.parent = parent_index;
			buffer[position] = step;
			position++;
		}
	}

	/**
	 * A dropped step never changed parent_index, so it is not restored. It is kept only if it ran
	 * at least heavy_time and position is under HEAVY_LEN.
	 */
	public synchronized void pop(Step step) {
		if (step.drop) {
			if (position < HEAVY_LEN && step.getElapsed() >= heavy_time) {
				step.index = position;
				step.parent = parent_index;
				buffer[position] = step;
				position++;
			}
		} else {
			parent_index = step.parent;
		}
	}

	/**
	 * Returns the last min(n, position) stored steps, oldest first.
	 */
	public synchronized Step[] getLastSteps(int n) {
		int cnt = position > n ? n : position;
		Step[] buff = new Step[cnt];
		int x = position - cnt;
		for (int i = 0; i < cnt; i++) { // 뒤에서 n개수
			buff[i] = buffer[x + i];
		}
		return buff;
	}

	/**
	 * A full buffer is returned as is; otherwise a copy trimmed to the filled length.
	 */
	public synchronized Step[] getSteps() {
		if (position >= buffer.length) {
			return buffer;
		} else {
			int cnt = position;
			Step[] buff = new Step[cnt];
			if (position > 0)
				System.arraycopy(buffer, 0, buff, 0, position);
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
			append(steps[i]);
		}
	}

	/**
	 * Applies the parent's time offset to each step, then renumbers it through append.
	 */
	public synchronized void append(int parentOffsetTime, Step[] steps) {
		if (steps == null)
			return;
		for (int i = 0; i < steps.length; i++) {
			steps[i].start_time += parentOffsetTime;
			append(steps[i]);
		}
	}

	@Override
	public int getSplitCount() {
		return 0;
	}

	@Override
	public int length() {
		return position;
	}

}
