package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * Called once per counter cycle; adds its measurements to the shared pack.
 */
public interface ICounterTask {
	public void process(CounterPack1 pack);
}
