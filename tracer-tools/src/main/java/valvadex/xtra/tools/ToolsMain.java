package valvadex.xtra.tools;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.proxy.IToolsMain;
import valvadex.util.SysJMX;

/**
 * IToolsMain over the HotSpot DiagnosticCommand MBean (Java 8 and later, no tools.jar and no
 * attach): GC.class_histogram and Thread.print of this JVM, the output jmap -histo and jstack
 * give. Only this JVM's pid is served.
 */
public class ToolsMain implements IToolsMain {

	private static final String DIAGNOSTIC_COMMAND = "com.sun.management:type=DiagnosticCommand";

	/**
	 * The histogram of every object, reachable or not, so no full GC is forced: the header, at
	 * most max class rows (all when max is 0 or less) whose class name contains option (all when
	 * it is empty), and the total line. Rows keep their rank in the whole histogram.
	 */
	public List<String> heaphisto(int pid, int max, String option) {
		String[] lines = split(histogram(pid));
		// A null or blank option means no filter; otherwise the trimmed text is matched
		// case-sensitively.
		boolean filter = option != null && option.trim().length() > 0;
		String name = filter ? option.trim() : null;
		List<String> out = new ArrayList<String>();
		int rows = 0;
		for (int i = 0; i < lines.length; i++) {
			String cls = className(lines[i]);
			// Header and total lines always pass and do not count against max.
			if (cls == null) {
				out.add(lines[i]);
			} else if ((max <= 0 || rows < max) && (filter == false || cls.indexOf(name) >= 0)) {
				out.add(lines[i]);
				rows++;
			}
		}
		return out;
	}

	/**
	 * The thread dump with locked ownable synchronizers, at most max lines (all when max is 0 or
	 * less).
	 */
	public List<String> threadDump(int pid, int max) {
		String[] lines = split(threads(pid));
		int n = max > 0 ? Math.min(max, lines.length) : lines.length;
		List<String> out = new ArrayList<String>(n);
		for (int i = 0; i < n; i++) {
			out.add(lines[i]);
		}
		return out;
	}

	public void heaphisto(PrintWriter w) {
		w.print(histogram(SysJMX.getProcessPID()));
		w.flush();
	}

	public void threadDump(PrintWriter w) {
		w.print(threads(SysJMX.getProcessPID()));
		w.flush();
	}

	private static String histogram(int pid) {
		return invoke(pid, "gcClassHistogram", "-all");
	}

	private static String threads(int pid) {
		return invoke(pid, "threadPrint", "-l");
	}

	private static String invoke(int pid, String operation, String arg) {
		int self = SysJMX.getProcessPID();
		// Any other pid throws UnsupportedOperationException rather than returning an empty list.
		if (pid != self) {
			throw new UnsupportedOperationException("pid " + pid + ": only this JVM (" + self + ") is served");
		}
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// Diagnostic commands take one String[] of options, so the signature names the
			// String[] class.
			Object out = server.invoke(new ObjectName(DIAGNOSTIC_COMMAND), operation, new Object[] { new String[] { arg } },
					new String[] { String[].class.getName() });
			// A null answer becomes empty text, which split turns into no lines.
			return out == null ? "" : out.toString();
		} catch (Exception e) {
			// JMX failures, such as a JVM without the DiagnosticCommand MBean, come out unchecked.
			throw new IllegalStateException(operation + ": " + e, e);
		}
	}

	/**
	 * The class name of a histogram row ("   1:  120  4800  java.lang.String (java.base@17)"),
	 * null for the header and total lines.
	 */
	private static String className(String line) {
		// Tokens are rank with colon, instances, bytes and class name; the module in parentheses
		// is left out.
		String[] t = line.trim().split("\\s+");
		// The header's first token has no colon and the total line has three tokens, so both give
		// null.
		if (t.length < 4 || t[0].endsWith(":") == false)
			return null;
		for (int i = 0; i < t[0].length() - 1; i++) {
			if (Character.isDigit(t[0].charAt(i)) == false)
				return null;
		}
		return t[3];
	}

	private static String[] split(String text) {
		// Only one trailing newline is dropped, so the list has no empty last line; the -1 keeps
		// inner blank lines.
		if (text.endsWith("\n"))
			text = text.substring(0, text.length() - 1);
		return text.length() == 0 ? new String[0] : text.split("\r?\n", -1);
	}
}
