package tiny.lib.misc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation describing the layout of an activity.<br>
 * 
 * Usage:<br>
 * <pre>
 * <code>
 * {@literal @}ActivityLayout(layout = "@layout/mainpage", title = "@string/title", menu = "@menu/mainpage")
 * class MyActivity extends ExActivity {
 * 	// Your code here
 * }
 * </code>
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ActivityLayout {
	/**
	 * Resource reference for the layout xml.
	 */
	String layout();
	
	/**
	 * Resource reference for a title string (for example 
	 * title="@string/app_name").
	 */
	String title() default "";

	/**
	 * Resource reference for a menu (for example 
	 * menu="@menu/main").
	 */
	String menu() default "";
	
	/**
	 * Flag for full screen window.
	 */
	boolean fullscreen() default false;
}
