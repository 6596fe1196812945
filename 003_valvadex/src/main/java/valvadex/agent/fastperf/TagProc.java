/*
 * Adds the process id and the SecurityMaster ONAME as tags to each pack; host is computed once
 * from SecurityMaster's IP.
 */
package valvadex.agent.fastperf;

import valvadex.agent.SecurityMaster;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.SysJMX;

public class TagProc {
	static String host = IPUtil.toString(SecurityMaster.getInstance().IP);

	static void info(TagCountPack p) {
		p.putTag("pid", SysJMX.getProcessPID());
		p.putTag("oname", SecurityMaster.getInstance().ONAME);
	}
}
