/*
 * LinearLayout that keeps its second child visible only while its first child, a ViewGroup, has
 * children of its own. The check runs once after inflation. It runs again, posted to the message
 * queue, after every layout pass, so views added to or removed from the first child are picked up
 * after the next layout.
 */
package fennevio.apps.undelete.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DependViewLayout extends LinearLayout {

	/**
	 * @see LinearLayout#LinearLayout(Context)
	 */
	public DependViewLayout(Context context) {
		super(context);
	}

	/**
	 * @see LinearLayout#LinearLayout(Context, AttributeSet)
	 */
	public DependViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see LinearLayout#LinearLayout(Context, AttributeSet, int)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public DependViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @see LinearLayout#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		updateChildVisibility();
	}

	/**
	 * @see LinearLayout#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		/*
		* Post a task to update the dependent view's visibility.
		*/
		post(this.updateVisibilityTask);
	}

	/**
	 * Held in a field so that the same Runnable object is posted after every layout, instead of a
	 * new one each time.
	 */
	final Runnable updateVisibilityTask =
		new Runnable() {
			@Override
			public void run() {
				updateChildVisibility();
			}
		};

	/** Updates dependent view visibility */
	private void updateChildVisibility() {
		final int cc = getChildCount();
		// With any other child count, visibility is left untouched. The first child must be a
		// ViewGroup, or the cast throws ClassCastException.
		if (cc == 2) {
			final ViewGroup parent = (ViewGroup) getChildAt(0);
			final View child = getChildAt(1);

			child.setVisibility((parent.getChildCount() > 0) ? View.VISIBLE : View.GONE);
		}
	}

}
