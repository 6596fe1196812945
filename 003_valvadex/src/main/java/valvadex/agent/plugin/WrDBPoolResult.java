package valvadex.agent.plugin;

/**
 * What a CustomPool plugin read from one pool: its active and idle connections, and a name (its
 * URL, say) that replaces the pool's key when set.
 */
public class WrDBPoolResult {
	/**
	 * Null until setName; the pool then keeps its own key.
	 */
	private String name;
	/**
	 * Stays 0 when the plugin sets nothing.
	 */
	private int active;
	private int idle;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getIdle() {
		return idle;
	}

	public void setIdle(int idle) {
		this.idle = idle;
	}
}
