package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of a weaving package whose methods and fields are merged into a target class when
 * it loads. The other classes of the package are added to the target's class loader as they are.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Weaving {
	/**
	 * How the target is chosen: "this", the class with the weaving class's own name; "super", every
	 * class whose direct super class is the weaving class's super class; "interface", every class
	 * that directly implements one of the weaving class's interfaces.
	 */
	String target() default "this";

	/**
	 * With "super" or "interface", only classes whose name starts with this (e.g. "com.acme.") are
	 * woven.
	 */
	String prefix() default "";

	/**
	 * With "this", the target is also hooked as an HTTP entry (service/doFilter) by HttpServiceASM.
	 */
	boolean http() default false;
}
