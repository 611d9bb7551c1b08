/*
 * FrameLayout whose layout can be paused. While suspended, it ignores requestLayout and skips its
 * own onLayout. Clearing the flag issues one requestLayout, so any skipped update happens then.
 */
package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SmartUpdateFrame extends FrameLayout {

	private boolean suspended;

	/**
	 * @see FrameLayout#FrameLayout(Context)
	 */
	public SmartUpdateFrame(Context context) {
		super(context);
	}

	/**
	 * @see FrameLayout#FrameLayout(Context, AttributeSet)
	 */
	public SmartUpdateFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see FrameLayout#FrameLayout(Context, AttributeSet, int)
	 */
	public SmartUpdateFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (!suspended)
			super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void requestLayout() {
		if (!suspended)
			super.requestLayout();
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
		// Setting true never lays out. Only the switch to false requests layout, and the field is
		// cleared first so the override lets that call through.
		if (!this.suspended)
			requestLayout();
	}
}
