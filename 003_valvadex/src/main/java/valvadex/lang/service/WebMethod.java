package valvadex.lang.service;

import valvadex.util.StringIntMap;

/**
 * Codes of the HTTP request methods, as a transaction record carries them (one byte). An unknown
 * method maps to 0.
 */
public class WebMethod {
	/**
	 * Codes 1 to 9 fit the one byte of TxRecord.http_method; the map is public and can still be
	 * changed.
	 */
	public static final StringIntMap names = new StringIntMap();
	static {
		names.put("GET", 1);
		names.put("POST", 2);
		names.put("PUT", 3);
		names.put("DELETE", 4);
		names.put("PATCH", 5);
		names.put("HEAD", 6);
		names.put("OPTIONS", 7);
		names.put("TRACE", 8);
		names.put("CONNECT", 9);
	}
}
