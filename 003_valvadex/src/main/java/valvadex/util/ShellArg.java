package valvadex.util;

/**
 * Command-line options of the form "-key value".
 */
public class ShellArg {
	private final String[] args;

	public ShellArg(String[] args) {
		this.args = args == null ? new String[0] : args;
	}

	/**
	 * The argument after key, or null when key is absent or last.
	 */
	public String get(String key) {
		// Stops one short of the end, so a key given last has no value and yields null. The first
		// match wins.
		for (int i = 0; i < args.length - 1; i++) {
			if (key.equals(args[i]))
				return args[i + 1];
		}
		return null;
	}

	public String get(String key, String def) {
		String v = get(key);
		return v == null ? def : v;
	}
}
