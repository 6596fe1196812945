/*
 * Finds the classes that the registered bytecode transformers want reapplied, then redefines any
 * of them already loaded through the agent's instrumentation. run lets each IASM add its wanted
 * classes to a ReservedSet. It then scans every loaded class, reads bytecode for each match and
 * passes the matches to redefineClasses in batches. A failed batch is logged and dropped, and
 * scanning goes on.
 */
package valvadex.agent.dyna;

import java.lang.instrument.ClassDefinition;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.util.ClassUtil;
import valvadex.util.ThreadUtil;

public class DynamicBootHook {
	public void run() {
		try {
			ReservedSet classSet = new ReservedSet();
			List<IASM> asms = AgentTransformer.getInstance().asms;
			for(int i=0;i<asms.size();i++){
				asms.get(i).reserved(classSet);
			}
			redefine(classSet);
			
			// Errors anywhere above are only logged and never rethrown to the caller.
			ThreadUtil.sleep(5);
		} catch (Throwable t) {
			Logger.println("A102", 10, "boot hook fail: " + t);
		}

	}

	private void redefine(List<ClassDefinition> classDefList) throws Exception {
		// An empty list is skipped, so redefineClasses is never called with an empty array.
		if (classDefList.size() > 0) {
			ClassDefinition[] cd = classDefList.toArray(new ClassDefinition[classDefList.size()]);
			JavaAgent.instrumentation.redefineClasses(cd);
		}
	}

	Configure conf = Configure.getInstance();

	private void redefine(ReservedSet classSet) {
		List<ClassDefinition> classDefList = new ArrayList<ClassDefinition>();
		Class[] c = JavaAgent.instrumentation.getAllLoadedClasses();
		// Holds the most recently added class, used only to label the log lines.
		Class lastClass = null;
		for (int i = 0; i < c.length; i++) {
			if (classSet.include(c[i])) {
				byte[] body = ClassUtil.getByteCode(c[i]);
				// Classes whose bytecode cannot be read are left out.
				if (body != null) {
					lastClass = c[i];					
					classDefList.add(new ClassDefinition(c[i], body));
					// For example, with boot_redefine_size 100, 250 matching classes give batches
					// of 100 and 100 here, and the last 50 are handled after the loop.
					if (classDefList.size() >= conf.boot_redefine_size) {
						try {
							redefine(classDefList);
							Logger.println("A104", 10, "Redefine Class : " + lastClass + "+" + classDefList.size());
						} catch (Exception e) {
							Logger.println("A105", 10, "Fail to redefine : " + lastClass + "+" + classDefList.size());
						}
						// Cleared whether the batch succeeded or failed, so a failed batch is not
						// retried.
						classDefList.clear();
					}
				}
			}
		}
		if (classDefList.size() > 0) {
			try {
				redefine(classDefList);
				Logger.println("A106", 10, "Redefine Class : " + lastClass + "+" + classDefList.size());
			} catch (Exception e) {
				Logger.println("A107", 10, "Fail to redefine : " + lastClass + "+" + classDefList.size());
			}
		}
	}
}
