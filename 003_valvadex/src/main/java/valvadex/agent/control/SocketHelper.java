package valvadex.agent.control;

import java.util.Enumeration;

import valvadex.agent.trace.SocketTable;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringSet;

/**
 * Control command 15 over the socket table: the outgoing connections seen so far, and the order to
 * keep the connecting stack of the next connects to some of them. The addresses in a request are
 * the "address" values of getSocketList ("ip:port").
 */
public class SocketHelper {

	/**
	 * These three values tell apply which change to make to the matching entries.
	 */
	private static final int SET = 1, UNSET = 2, CLEAR = 3;

	public static void setStackOrder(ListValue addresses) {
		apply(addresses, SET);
	}

	public static void unsetStackOrder(ListValue addresses) {
		apply(addresses, UNSET);
	}

	/**
	 * Drops the stacks kept for those addresses; an order stays in force.
	 */
	public static void clearStack(ListValue addresses) {
		apply(addresses, CLEAR);
	}

	private static void apply(ListValue addresses, int cmd) {
		StringSet set = new StringSet();
		// Null entries are skipped and the rest are trimmed before matching.
		for (int i = 0; i < addresses.size(); i++) {
			String a = addresses.getString(i);
			if (a != null) {
				set.put(a.trim());
			}
		}
		// Only entries already in the table change, and an address not yet seen is ignored.
		Enumeration<SocketTable.Info> en = SocketTable.values();
		while (en.hasMoreElements()) {
			SocketTable.Info info = en.nextElement();
			// The match is exact against getAddress ("ip:port").
			if (set.hasKey(info.getAddress())) {
				if (cmd == CLEAR) {
					// Clearing leaves stackOrder as it is, so later connects keep recording a
					// stack.
					info.stack = null;
				} else {
					info.stackOrder = cmd == SET;
				}
			}
		}
	}

	/**
	 * The table as parallel lists, least recently connected first.
	 */
	public static MapValue getSocketList() {
		MapValue m = new MapValue();
		ListValue address = m.newList("address");
		ListValue count = m.newList("count");
		ListValue service = m.newList("service");
		ListValue txid = m.newList("txid");
		ListValue firstTime = m.newList("first_time");
		ListValue lastTime = m.newList("last_time");
		ListValue order = m.newList("order");
		ListValue stack = m.newList("stack");
		Enumeration<SocketTable.Info> en = SocketTable.values();
		while (en.hasMoreElements()) {
			SocketTable.Info info = en.nextElement();
			address.add(info.getAddress());
			count.add(info.count);
			service.add(info.service);
			txid.add(info.txid);
			firstTime.add(info.firstTime);
			lastTime.add(info.lastTime);
			order.add(new BooleanValue(info.stackOrder));
			String s = info.stack;
			// A missing stack becomes "" so that all eight lists keep the same length.
			stack.add(s == null ? "" : s);
		}
		return m;
	}
}
