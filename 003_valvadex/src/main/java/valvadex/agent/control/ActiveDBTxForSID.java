package valvadex.agent.control;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.value.MapValue;
import valvadex.util.StringUtil;

/**
 * Control command 46: which active transactions use a given database session. The SQL tracer
 * records on the context the session (DBSidUtil: sid, and serial# on Oracle) and the database
 * type of the connection it opened last, and forgets the session when that connection is closed.
 */
public class ActiveDBTxForSID {

	/**
	 * The active transactions whose connection is that session, as the lists of the active
	 * transaction list; null when none is. An empty dbtype matches any database type.
	 */
	public static MapValue getActiveTxList(String dbtype, long sid, long serial) {
		List<TraceContext> list = new ArrayList<TraceContext>();
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (TraceContext.isActivated(ctx) == false)
				continue;
			SID s = ctx.db_sid;
			// an empty SID is a session that could not be read
			if (s == null || (s.sid == 0 && s.serial == 0) || s.sid != sid || s.serial != serial)
				continue;
			// equalsIgnoreCase is false for a null db_type, so a context without a type matches
			// only an empty dbtype.
			if (StringUtil.isNotEmpty(dbtype) && dbtype.equalsIgnoreCase(ctx.db_type) == false)
				continue;
			list.add(ctx);
		}
		// null rather than empty lists when nothing matches, so callers must check for null.
		return list.isEmpty() ? null : ActiveTx.toList(list);
	}
}
