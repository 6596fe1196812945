/*
 * Accepts a finished LineLog for queueing; ProxyStream hands entries to one.
 */
package valvadex.logsink.std;

import valvadex.logsink.LineLog;

public interface IStdSender {

	void add(LineLog lineLog);

}
