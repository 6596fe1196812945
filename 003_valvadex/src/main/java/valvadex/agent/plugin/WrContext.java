package valvadex.agent.plugin;

import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;

/**
 * A transaction as a plugin sees it. The context may be absent (a trace-helper hook outside a
 * transaction): then isEmpty() is true, getters give null or 0 and setters do nothing.
 */
public class WrContext {
	private final TraceContext ctx;

	public WrContext(TraceContext ctx) {
		this.ctx = ctx;
	}

	public boolean isEmpty() {
		return ctx == null;
	}

	public long getTxid() {
		// 0 when there is no transaction, so the plugin cannot tell it from a real txid of 0.
		return ctx == null ? 0 : ctx.txid;
	}

	public String getService() {
		return ctx == null ? null : ctx.service_name;
	}

	/** Renames the transaction. */
	public void setService(String name) {
		// A null name is ignored rather than clearing the service name.
		if (ctx != null && name != null) {
			ctx.service_name = name;
			// The hash is kept in step with the name, so both always describe the same service.
			ctx.service_hash = HashUtil.hash(name);
		}
	}

	/** Milliseconds since the transaction started. */
	public int getElapsed() {
		return ctx == null ? 0 : ctx.getElapsedTime();
	}

	public String getRemoteAddr() {
		return ctx == null ? null : ctx.remoteAddr;
	}

	public String getUserAgent() {
		return ctx == null ? null : ctx.userAgentString;
	}

	public String getLogin() {
		return ctx == null ? null : ctx.login;
	}

	public void setLogin(String login) {
		// Unlike setService, null is stored and clears the login.
		if (ctx != null)
			ctx.login = login;
	}

	/** Adds a message step to the transaction's profile. */
	public void addMessage(String title, String message) {
		// Passes ctx on even when it is null, unlike the other methods here.
		TxMessage.trace(ctx, title, message);
	}

	/** Adds a text field to the transaction record. */
	public void setField(String key, String value) {
		// A null key or value is ignored.
		if (ctx != null && key != null && value != null)
			ctx.setExtraField(key, new TextValue(value));
	}
}
