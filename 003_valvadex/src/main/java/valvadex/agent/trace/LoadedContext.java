/*
 * Records the class name of each DataSource given to put in a set capped at 100, using "null" for
 * a null source. When lookup debugging is on and the set's put returns null, the name is logged.
 */
package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.util.StringLinkedSet;

public class LoadedContext {
	public static StringLinkedSet ctxSet = new StringLinkedSet().setMax(100);

	public static void put(DataSource ds) {
		String old = ctxSet.put(ds == null ? "null" : ds.getClass().getName());
		if (old == null && ConfDebug.debug_datasource_lookup_enabled)
			Logger.println("A136", 10, "DataSource lookup : " + (ds == null ? "null" : ds.getClass().getName()));
	}
}
