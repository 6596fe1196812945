package asmsample;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * An application class for the hook tests; it lives outside valvadex/, which the transformer never
 * instruments.
 */
public class Shop {
	/**
	 * Gives the current context's service name, or null outside a transaction; the service hook
	 * test reads it to see which transaction ran.
	 */
	public String checkout(String item) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : ctx.service_name;
	}

	public int price(int n) {
		return n * 2;
	}

	public int tax(int n) {
		return n / 10;
	}
}
