/*
 * RelativeLayout that can be checked. When a drawable is set through the CheckedRelativeLayout
 * styleable, it is painted behind the children while the layout is checked. When no drawable is
 * set, the checked flag is exposed as android state_checked instead, so state-list backgrounds
 * react to it.
 */
package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import fennevio.apps.undelete.R;

public class CheckedRelativeLayout extends RelativeLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = new int[]{android.R.attr.state_checked};

	private final Rect clipBounds = new Rect();

	private Drawable drawable;
	private boolean checked = false;

	public CheckedRelativeLayout(Context context) {
		super(context);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.loadAttributes(context, attrs);
	}

	public CheckedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.loadAttributes(context, attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckedRelativeLayout);

		// Index 0 of the styleable; when the attribute is absent, drawable stays null and the
		// state_checked path is used. The one-argument constructor never reads attributes, so
		// drawable stays null there too.
		this.drawable = a.getDrawable(0);

		a.recycle();
	}

	@Override
	public boolean isChecked() {
		return this.checked;
	}


	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// With a drawable, only a redraw is needed. Without one, the drawable state must be
		// rebuilt so that onCreateDrawableState merges state_checked.
		if (drawable == null)
			refreshDrawableState();
		else
			invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn before super.dispatchDraw, so it sits beneath the children, and stretched to the
		// canvas's current clip bounds.
		if ((this.checked) && (this.drawable != null)) {
			canvas.getClipBounds(this.clipBounds);
			this.drawable.setBounds(this.clipBounds);
			this.drawable.draw(canvas);
		}

		super.dispatchDraw(canvas);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra slot is reserved for the state_checked entry merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	public void toggle() {
		// Flips only the stored flag; unlike setChecked, it calls neither invalidate nor
		// refreshDrawableState.
		this.checked = !this.checked;
	}
}
