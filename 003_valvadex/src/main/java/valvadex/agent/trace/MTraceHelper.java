/*
 * Decides whether a transaction gets a trace id, and keeps the sampling rate in use.
 * updateMtraceAutoRate scales the rate down under load when no rate was configured, and createId
 * reads that rate. createId returns a KeyGen id when the transaction is chosen and 0 when it is
 * not. isMtraceable filters on the user agent when auto mode is on.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class MTraceHelper {
	
	/**
	 * Sampling percentage that createId uses; updateMtraceAutoRate overwrites it.
	 */
	protected static int mtrace_real_rate = ConfMTrace.mtrace_rate;
	
	public static void updateMtraceAutoRate(float tps){
		
		if(!ConfMTrace.mtrace_rate_configured){
			if(tps < 500){
				mtrace_real_rate = ConfMTrace.mtrace_rate;
			}else{
				// Above 500 tps the configured rate shrinks in proportion to load: rate 10 at 1000
				// tps gives (int)(10*0.5) = 5.
				mtrace_real_rate = (int)(ConfMTrace.mtrace_rate * (500f/tps));
			}
		}else{
			mtrace_real_rate = ConfMTrace.mtrace_rate;
		}
	}
	
	public static long createId(String userAgent){
		
		// In auto mode only callers whose user agent passes isMtraceable can be traced; the other
		// branch skips that check.
		if (ConfMTrace.mtrace_auto_enabled == true) {
			if(isMtraceable(userAgent)) {
				if(ConfMTrace.mtrace_alltx_enabled) {
					return KeyGen.next();
				} else {
					long txId = KeyGen.next();
					long dy = txId/100L;
					// Divides away the lowest two digits and takes the next two as a 0–99 bucket,
					// so the rate works as a percentage: id 123456 gives bucket 34, kept only when
					// the rate is above 34; abs covers negative ids.
					if (Math.abs(dy%100)<mtrace_real_rate) {
						return txId;
					}
				}
			}
		}else {
			if(ConfMTrace.mtrace_alltx_enabled) {
				return KeyGen.next();
			} else {
				long txId = KeyGen.next();
				long dy = txId/100L;
				if (Math.abs(dy%100)<mtrace_real_rate) {
					return txId;
				}
			}
		}
		return 0L;
	}
	
	/**
	 * Requires the first three characters to match mtraceable_user_agent; null or strings shorter
	 * than three return false.
	 */
	public static boolean isMtraceable(String ua) {
		if(ua != null && ua.length()>=3) {
			for(int i=0;i<3;i++) {
				if(ua.charAt(i)!=ConfMTrace.mtraceable_user_agent[i]) return false;
			}
			return true;
		}
		return false;
	}
}
