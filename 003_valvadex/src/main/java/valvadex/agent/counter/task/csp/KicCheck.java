/*
 * Asks the instance metadata service for the availability zone and reports whether its text
 * contains kr-central-1. A positive answer is cached in a static flag. isKic limits how many
 * fetches are tried, and read performs the HTTP GET and marks CloudPlatformHelper as checked
 * whenever a body is read.
 */
package valvadex.agent.counter.task.csp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import valvadex.agent.Logger;
import valvadex.agent.boot.CloudPlatformHelper;

public class KicCheck {

	static boolean KIC_CHECK_RESULT = false;
	static String meta_uri = "http://169.254.169.254/latest/meta-data/placement/availability-zone";
	static int maxTestCount = 5;
	
	public static boolean isKic() {
		// The count is checked before it is decremented, so calls that see 5 down to 0 each try
		// once: six fetches at most, and after that the cached value is returned without network
		// access.
		if(KIC_CHECK_RESULT || maxTestCount < 0)
			return KIC_CHECK_RESULT;
		
		maxTestCount--;
		
		try {
			URL url = new URL(meta_uri);
			String nodename = read(url, 3000);
			// A null body means the fetch failed, and this try has already been counted.
			if(nodename == null)
				return KIC_CHECK_RESULT;
				
			if(nodename.indexOf("kr-central-1") >= 0) {
				Logger.println("This agent is working in KIC");
				KIC_CHECK_RESULT = true;
			}
		} catch(Throwable t) {
			Logger.println(KicCheck.class.getSimpleName(), t);
		}
		
		return KIC_CHECK_RESULT;
	}
	
	private static String read(URL u, int timeout) {
		HttpURLConnection uc = null;
		InputStream in=null;
		ByteArrayOutputStream out=null;
		try {
			uc = (HttpURLConnection) u.openConnection();
			// Only the connect timeout is set, and only for a positive value.
			if(timeout>0){
				uc.setConnectTimeout(timeout);
			}
			uc.connect();
			in = uc.getInputStream();
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int length = 0;
			while ((length = in.read(buf)) >= 0) {
				out.write(buf, 0, length);
			}

			CloudPlatformHelper.HAS_CHECKED = true;

			return new String(out.toByteArray());
		} catch(SocketTimeoutException e){
			Logger.println("KIC check fail : " + e);
		} catch (Exception e) {
			Logger.println("KIC check fail : " + e);
		} finally {
			if (uc != null)
				uc.disconnect();
		}
		
		Logger.println("KIC check fail : unknown");
		return null;
	}

}
