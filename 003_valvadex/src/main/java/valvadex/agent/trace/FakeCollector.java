/*
 * Implements IProfileCollector with no effect: add, push, pop, addTail and append ignore their
 * input, and step queries return one shared empty array. Counts are zero, and hasStep and isReal
 * return false. A shared static instance is provided for callers that should record no steps.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class FakeCollector implements IProfileCollector {
	public static FakeCollector instance = new FakeCollector();

	public FakeCollector() {
	}

	private static Step[] step = new Step[0];

	public Step[] getLastSteps(int cnt) {
		return step;
	}

	public Step[] getSteps() {
		return step;
	}

	public void add(Step o) {
	}

	public void justAdd(Step o) {
	}

	public void push(Step o) {
	}

	public boolean hasStep() {
		return false;
	}

	public void pop(Step o) {
	}

	public Step[] getStep4Error() {
		return step;
	}

	public void addTail(Step step) {
	}

	public boolean isReal() {
		return false;
	}

	public void append(Step[] stepx) {

	}

	public void append(int diff, Step[] stepx) {
	}

	public int getSplitCount() {
		return 0;
	}

	public int length() {
		return 0;
	}

}
