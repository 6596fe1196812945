package valvadex.agent.plugin;

/**
 * Base of the plugin types in valvadex.agent.plugin.x; name is the type, e.g. "LogSink".
 */
public class AbstractPlugin {
	/**
	 * Fixed at construction, so it never changes after a plugin is made.
	 */
	public final String name;

	public AbstractPlugin(String name) {
		this.name = name;
	}
}
