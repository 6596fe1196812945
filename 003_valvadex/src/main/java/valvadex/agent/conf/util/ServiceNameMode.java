package valvadex.agent.conf.util;

/**
 * service_name_mode: how a non-HTTP service entry is named (TxTrace.startTx). Any other value keeps
 * the name the hook gives.
 */
public class ServiceNameMode {

	private static final int KEEP = 0;
	private static final int CLASS = 1;
	private static final int METHOD = 2;
	private static final int FIRST_STRING = 3;
	private static final int ARG_INDEX = 4;
	private static final int CLASS_METHOD = 5;

	/**
	 * "class", "method", "string" (first String argument), "arg" (argument at service_name_index),
	 * "classmethod", in any letter case, or their numbers 1 to 5. Anything else gives 0.
	 */
	public static int getMode(String mode) {
		if (mode == null)
			return KEEP;
		// Surrounding spaces and letter case are ignored, so " Class " gives CLASS.
		mode = mode.trim().toLowerCase();
		if (mode.equals("class") || mode.equals("1"))
			return CLASS;
		if (mode.equals("method") || mode.equals("2"))
			return METHOD;
		if (mode.equals("string") || mode.equals("3"))
			return FIRST_STRING;
		if (mode.equals("arg") || mode.equals("4"))
			return ARG_INDEX;
		if (mode.equals("classmethod") || mode.equals("5"))
			return CLASS_METHOD;
		return KEEP;
	}

	// The result becomes the service name, which is hashed, so it is never null.
	public static String getFirstString(Object[] args) {
		for (int i = 0; args != null && i < args.length; i++) {
			// instanceof is false for null, so null arguments are passed over.
			if (args[i] instanceof String)
				return (String) args[i];
		}
		return "null";
	}

	public static String getIndex(int index, Object[] args) {
		// A negative or out-of-range index and a null argument all give "null", the same text
		// getFirstString uses.
		if (args == null || index < 0 || index >= args.length || args[index] == null)
			return "null";
		return args[index].toString();
	}
}
