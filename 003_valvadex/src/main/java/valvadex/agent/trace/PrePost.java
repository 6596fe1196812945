/*
 * Declares a pair of callbacks, pre and post, for implementers.
 */
package valvadex.agent.trace;

public interface PrePost {
	public void pre();

	public void post();

}
