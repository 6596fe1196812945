/*
 * A subclass parses each line in process and passes the values to the setter methods, which store
 * them in static fields of ShellClientThread.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.counter.task.res.util.ShellClientThread;
import valvadex.agent.plugin.AbstractPlugin;
import valvadex.util.CastUtil;
import valvadex.util.StringUtil;

/**
 * Base for plugins that parse shell output lines and publish the values
 * through ShellClientThread.
 */
public abstract class ShellPerf extends AbstractPlugin {

	public ShellPerf() {
		super("ShellPerf");
	}

	/**
	 * All setters write shared static fields, so the last value written wins.
	 */
	public void cpu(float v) {
		ShellClientThread.cpu=v;
	}

	public void cpu_sys(float v) {
		ShellClientThread.cpu_sys=v;
	}
	public void cpu_usr(float v) {
		ShellClientThread.cpu_usr=v;
	}
	public void cpu_proc(float v) {
		ShellClientThread.cpu_proc=v;
	}

	public void mem(float v) {
		ShellClientThread.mem=v;
	}
	public void swap(float v) {
		ShellClientThread.swap=v;
	}
	public void disk(float v) {
		ShellClientThread.disk=v;
	}
	
	/**
	 * Trims the text before converting it.
	 */
	public float cfloat(String v) {
		return CastUtil.cfloat(StringUtil.trim(v));
	}
	
	public String[] tokenizer(String v, String delim) {
		return StringUtil.tokenizer(v, delim);
	}
	
	public String index(String[] v, int i) {
		// Returns null when the array is null or too short, e.g. index 3 of a three-element array.
		return v!=null&&v.length>i?v[i]:null;
	}

	abstract public void process(String line);

	
}
