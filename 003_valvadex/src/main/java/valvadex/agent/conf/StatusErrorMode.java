/*
 * Byte codes for the transaction status modes, normal and info.
 */
package valvadex.agent.conf;

public class StatusErrorMode {

	public static final byte TX_STATUS_NORMAL = 1;
	public static final byte TX_STATUS_INFO = 2;
	
}
