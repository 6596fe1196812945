/*
 * Reads every attribute of the platform OperatingSystem MBean and sends them together in one
 * java_os pack with the agent tags. The object name and the attribute list are looked up on the
 * first call and then kept in fields.
 */
package valvadex.perfx.java;

import java.lang.management.ManagementFactory;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.api.plugin.PerfXUtil;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

public class PerfXOperatingSystemAction {
	public  MBeanServer mserver = ManagementFactory.getPlatformMBeanServer();
	ObjectName obj;
	long last_checked = 0;
	MBeanAttributeInfo[] attrs;

	public void process() {
		TagCountPack p = new TagCountPack();
		p.time = DateUtil.currentTime() / 1000L * 1000L;
		p.category = "java_os";
		PerfXJava.setTagAgentInfo(p);
		try {
			// If the lookup throws, attrs stays null, no pack is sent, and the lookup is tried
			// again on the next call.
			if (obj == null) {
				obj = new ObjectName("java.lang:type=OperatingSystem");
			}
			if (attrs == null) {
				attrs = mserver.getMBeanInfo(obj).getAttributes();
			}
			// An attribute whose read throws is left out of the pack.
			for (MBeanAttributeInfo m : attrs) {
				String name = m.getName();
				try {
					Object value = mserver.getAttribute(obj, name);
					PerfXUtil.setAttr(p, name, value);
				} catch (Exception e) {
				}
			}
			DataPackSender.send(p);
		} catch (Exception e) {

		}
	}

}
