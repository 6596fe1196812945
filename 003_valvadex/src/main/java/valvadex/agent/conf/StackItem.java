/*
 * Matches one stack trace frame, at position idx, against a class and method name; an array too
 * short for idx never matches.
 */
package valvadex.agent.conf;

public class StackItem {

	public int idx;
	public String class1;
	public String method;

	private boolean isA(StackTraceElement se) {
		return se.getClassName().equals(class1) && se.getMethodName().equals(method);
	}

	public boolean isOk(StackTraceElement[] se) {
		if (se.length <= idx)
			return false;
		return isA(se[idx]);
	}

	public String toString(){
		return "[idx=" + idx + ", class1=" + class1 + ", method=" + method + "]";
	}
}
