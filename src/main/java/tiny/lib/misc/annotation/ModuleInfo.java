/*
 * Runtime-retained type annotation carrying a module's name, with optional version (default 0),
 * parent and description (both default empty).
 */
package tiny.lib.misc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for modules
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ModuleInfo {
	String name();
	int version() default 0;
	String parent() default "";
	String description() default "";
}
