package tiny.lib.misc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for binding resources to fields.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ResourceBind {
	/**
	 * The resource name
	 */
	String name();
	
	/**
	 *  If false (default), fail if the resource is not found.
	 */
	boolean optional() default false;
}
