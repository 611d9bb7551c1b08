package tiny.lib.misc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for binding views to annotated fields.<br>
 * Usage:<br>
 * <pre>
 * <code>
 * {@literal @}ViewBind(id = "fooButton")
 * private Button fooButton;
 * </code>
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface ViewBind {
	/**
	 * The id string pointing to the view.
	 */
	String id();

	/**
	 * For debugging set the enabled to false to disable binding of this field
	 * temporarily.
	 */
	boolean enabled() default true;

	/**
	 * Flag determine, if the UI view elements should only set once.
	 * Default value is false.
	 */
	boolean cached() default false;
	
	/**
	 *  If false (default), fail if the view is not found.
	 */
	boolean optional() default false;
}
