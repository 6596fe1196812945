/*
 * Turns off the log4j and logback log-sink hooks when a weaving package with a matching name is
 * loaded, and logs each change.
 */
package valvadex.agent.asm.weaving;

import valvadex.agent.Logger;
import valvadex.agent.asm.logsink.LogBackASM;
import valvadex.agent.asm.logsink.LogSinkLog4jASM;
import valvadex.util.AnsiPrint;

public class WConf {
	public static final String AgentVersion = "2.0";
	
	public static void loaded(String name) {
		if(name.indexOf("log4j") >=0){
			LogSinkLog4jASM.enabled = false;
			Logger.println("BCI", AnsiPrint.yellow("logsink 'log4j' hook=false"));
		}else if(name.indexOf("logback")>=0) {
			LogBackASM.enabled = false;
			Logger.println("BCI", AnsiPrint.yellow("logsink 'logback' hook=false"));
		}else if(name.indexOf("log")>=0) {
			LogBackASM.enabled = false;
			LogSinkLog4jASM.enabled = false;
			Logger.println("BCI", AnsiPrint.yellow("logsink 'logback, log4j' hook=false"));
		}
	}
}
