package valvadex.agent.proxy;

import java.util.List;

import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.ListValue;
import valvadex.util.SysJMX;

/**
 * Heap histogram and thread dump of this JVM (control commands 10 and 37) through the IToolsMain
 * implementation of the tools module, which LoaderManager.getToolsLoader() loads from the
 * embedded /valvadex.tracer.tools.jar.
 */
public class ToolsMainFactory {

	/**
	 * Implementation class loaded from the tools module loader.
	 */
	private static final String TOOLS_MAIN = "valvadex.xtra.tools.ToolsMain";

	/**
	 * Class rows of a heap histogram sent at most, the largest first.
	 */
	private static final int HISTO_MAX = 1000;

	private static IToolsMain tools;

	/**
	 * Loaded once; a failure is thrown to the command and tried again on the next one.
	 */
	private static synchronized IToolsMain getTools() throws Exception {
		if (tools == null) {
			ClassLoader loader = LoaderManager.getToolsLoader();
			if (loader == null) {
				throw new IllegalStateException("no tools module (valvadex.tracer.tools.jar)");
			}
			// The cast fails if the class does not implement IToolsMain, and the exception goes to
			// the command.
			tools = (IToolsMain) Class.forName(TOOLS_MAIN, true, loader).newInstance();
		}
		return tools;
	}

	/**
	 * The histogram lines: header, the rows of the classes whose name contains filter (all when
	 * it is empty), and the total.
	 */
	public static ListValue heaphisto(String filter) throws Exception {
		// At most HISTO_MAX class rows come back, besides the header and the total.
		List<String> lines = getTools().heaphisto(SysJMX.getProcessPID(), HISTO_MAX, filter);
		ListValue out = new ListValue();
		for (int i = 0; i < lines.size(); i++) {
			out.add(lines.get(i));
		}
		return out;
	}

	/**
	 * Puts the thread dump, as one text, under "text".
	 */
	public static void threadDump(ParamPack p) throws Exception {
		List<String> lines = getTools().threadDump(SysJMX.getProcessPID(), 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.size(); i++) {
			// Every line ends with a newline, the last one too.
			sb.append(lines.get(i)).append('\n');
		}
		// Replaces any value already under "text".
		p.put("text", sb.toString());
	}
}
