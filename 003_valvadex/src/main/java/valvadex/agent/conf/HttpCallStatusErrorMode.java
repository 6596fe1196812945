/*
 * Byte codes for the HTTP call status modes, normal and info.
 */
package valvadex.agent.conf;

public class HttpCallStatusErrorMode {

	public static final byte HTTPC_STATUS_NORMAL = 1;
	public static final byte HTTPC_STATUS_INFO = 2;
	
}
