/*
 * Runtime annotation for a type that carries a table name and a cached flag, both of which have
 * defaults.
 */
package tiny.lib.sorm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Table name in database
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
public @interface Table {
	
	String name() default "";

	// Defaults to false when omitted.
	boolean cached() default false;

}
