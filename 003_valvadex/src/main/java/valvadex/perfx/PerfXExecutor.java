/*
 * Starts the Java performance collectors chosen by configuration flags.
 */
package valvadex.perfx;

import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.plugin.perfx.PerfXPlugInExecutor;
import valvadex.perfx.java.PerfXJava;

public class PerfXExecutor {
    public static void start() {
        if (!ConfPerfX.perfx_enabled) {
            return;
        }
        if (ConfPerfX.perfx_plugin_enabled) {
            PerfXPlugInExecutor.getInstance();
        }
        if (ConfPerfX.perfx_java_enabled) {
            PerfXJava.getInstance();
        }
        // Clearing the master flag makes later start calls return at the first check.
        ConfPerfX.perfx_enabled = false;
    }

}
