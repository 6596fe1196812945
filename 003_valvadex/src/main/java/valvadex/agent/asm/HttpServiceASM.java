/*
 * Decides which classes get HttpServiceCV. A class is wrapped if a weaving entry names it, if its
 * name is in servlets, if its superclass is in supers, or if any interface listed in classDesc is
 * in filters, and the first hit wins. The three sets are built from configuration, and the
 * constructor adds default names when the default flag is on.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.asm.weaving.WeavingHookSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpServiceASM extends IASM implements Opcodes {
	public HashSet<String> servlets = HookingSet.getHookingClassSet(ConfHook.hook_httpservlet_classes);
	public HashSet<String> supers = HookingSet.getHookingClassSet(ConfHook.hook_httpservlet_supers);
	public HashSet<String> filters = HookingSet.getHookingClassSet(ConfHook.hook_http_filters);

	public HttpServiceASM() {
		if (ConfHook.hook_http_default_enabled) {
			servlets.add("javax/servlet/http/HttpServlet");
			servlets.add("weblogic/servlet/jsp/JspBase");
			servlets.add("org/apache/catalina/core/ApplicationFilterChain");

			filters.add("javax/servlet/Filter");
		}
	}

	/**
	 * Reports the servlets set and the Filter interface; the supers set and configured filter
	 * names are not reported.
	 */
	public void reserved(ReservedSet classSet) {
		classSet.addClass(servlets);

		classSet.addInterface("javax/servlet/Filter");

	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (ConfHook.hook_http_enabled == false)
			return cv;

		// Only the presence of a weaving entry matters here; the HookingSet itself is not passed
		// on.
		HookingSet hset = WeavingHookSet.http.get(className);
		if (hset != null)
			return new HttpServiceCV(cv, className);

		if (servlets.contains(className)) {
			return new HttpServiceCV(cv, className);
		}
		if (supers.contains(classDesc.superName)) {
			return new HttpServiceCV(cv, className);
		}
		for (int i = 0; i < classDesc.interfaces.length; i++) {
			if (filters.contains(classDesc.interfaces[i])) {
				return new HttpServiceCV(cv, className);
			}
		}
		return cv;
	}
}
