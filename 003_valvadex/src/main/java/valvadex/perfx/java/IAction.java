/*
 * Base for collection steps that gather and send metrics.
 */
package valvadex.perfx.java;

public abstract class IAction {
	public abstract void process();
}
