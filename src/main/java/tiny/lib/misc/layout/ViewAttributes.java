/*
 * Deprecated interface for views that take text, a checked state and an enabled state.
 */
package tiny.lib.misc.layout;

@Deprecated
public interface ViewAttributes {

	void setText(CharSequence text);

	void setChecked(boolean b);

	void setEnabled(boolean enabled);
}
