/*
 * Maps an HTTP status code to its standard reason phrase through a single switch. The table holds
 * only 4xx and 5xx codes, so 1xx to 3xx codes, and unassigned codes such as 419 or 509, fall
 * through to the caller's default.
 */
package valvadex.lang.http;

/**
 * Reason phrases of the HTTP error statuses (4xx and 5xx).
 */
public class HttpStatus {
	/**
	 * The standard reason phrase of an error status, or def for any other status.
	 */
	public static String reason(int status, String def) {
		// reason(404, "Error") gives "Not Found", reason(200, "OK") gives "OK", and a null def
		// comes back as null for any code that is not listed.
		switch (status) {
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 409: return "Conflict";
		case 410: return "Gone";
		case 411: return "Length Required";
		case 412: return "Precondition Failed";
		case 413: return "Payload Too Large";
		case 414: return "URI Too Long";
		case 415: return "Unsupported Media Type";
		case 416: return "Range Not Satisfiable";
		case 417: return "Expectation Failed";
		case 418: return "I'm a teapot";
		// Codes 419, 420 and 427 have no entry and return def.
		case 421: return "Misdirected Request";
		case 422: return "Unprocessable Entity";
		case 423: return "Locked";
		case 424: return "Failed Dependency";
		case 425: return "Too Early";
		case 426: return "Upgrade Required";
		case 428: return "Precondition Required";
		case 429: return "Too Many Requests";
		case 431: return "Request Header Fields Too Large";
		case 451: return "Unavailable For Legal Reasons";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		case 505: return "HTTP Version Not Supported";
		case 506: return "Variant Also Negotiates";
		case 507: return "Insufficient Storage";
		case 508: return "Loop Detected";
		case 510: return "Not Extended";
		case 511: return "Network Authentication Required";
		// def is returned exactly as given; there is no fallback text of its own.
		default: return def;
		}
	}
}
