package valvadex.agent.counter.task;

import valvadex.agent.conf.ConfUser;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.lang.pack.CounterPack1;

/**
 * The number of users seen within wclient_thinktime_max, estimated by MeterUsers.
 */
public class RealtimeUser implements ICounterTask {

	public void process(CounterPack1 p) {
		if (ConfUser.wclient_enabled == false)
			return;
		// The estimated cardinality is a long, cut to int for the pack.
		p.realtime_user = (int) MeterUsers.getRealtimeUsers().cardinality();
	}
}
