package valvadex.agent.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method of a class in a jar of the agent's perfx folder:
 * PerfXPlugInExecutor calls it every interval milliseconds (perfx_plugin_enabled). The method
 * sends its own packs, e.g. a TagCountPack filled with PerfXUtil.setAttr.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PerfX {
	/**
	 * Milliseconds between calls. There is no default, so every use must give one.
	 */
	int interval();
}
