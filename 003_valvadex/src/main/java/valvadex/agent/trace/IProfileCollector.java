/*
 * Declares a step collector: adding, pushing, popping and appending steps, reading them back,
 * counts, and whether the collector is real.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public interface IProfileCollector {

	Step[] getLastSteps(int cnt);

	Step[] getSteps();

	void add(Step o);

	void justAdd(Step o);

	void push(Step o);

	boolean hasStep();

	void pop(Step o);

	Step[] getStep4Error();

	void addTail(Step step);

	boolean isReal();

	void append(Step[] stepx);

	void append(int diff, Step[] stepx);

	int getSplitCount();

	int length();

}
