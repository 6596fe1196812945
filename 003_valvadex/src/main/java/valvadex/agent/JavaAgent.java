/*
 * Entry points for the JVM instrumentation agent: premain runs when the agent is loaded at
 * startup, and agentmain runs when it is attached to a running JVM. Each records the
 * Instrumentation once, notes whether redefinition is supported and boots the agent. Any later
 * call is ignored.
 */
package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.boot.AgentBoot;

public class JavaAgent {
	public static Instrumentation instrumentation;

	public static void agentmain(String options, Instrumentation instrum) throws Exception {
		if (instrum == null || instrumentation != null)
			return;
		AgentBoot.pre_main_start = false;
		instrumentation = instrum;
		AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
		// Only agentmain passes its options on to boot.
		AgentBoot.boot(options);
	}

	public static void premain(String options, Instrumentation instrum) {
		if (instrum == null || instrumentation != null)
			return;
		AgentBoot.pre_main_start = true;
		instrumentation = instrum;
		AgentBoot.can_redefine = instrum.isRedefineClassesSupported();
		AgentBoot.boot(null);
	}
}
