/*
 * Vertical LinearLayout that animates children in and out by tweening their LayoutParams height
 * over 350 ms. addView measures the child, sets its height to 0 and grows it to the measured
 * height. removeView shrinks the child to 0 and then detaches it. Each running animator is stored
 * in the child's tag, so a re-add can cancel it and a pending removal can detect that it is stale.
 * During each animation the optional neighbour SmartUpdateFrame is suspended. API 14 and later use
 * platform animators; older versions use NineOldAndroids.
 */
package fennevio.apps.undelete.ui.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;


@TargetApi(14)
public class GrowingLayout extends LinearLayout {

	/**
	 * Created on first use and shared by every instance; it only reads and writes
	 * LayoutParams.height.
	 */
	private static Property<ViewGroup.LayoutParams, Integer> icsHeightProperty;

	private static com.nineoldandroids.util.Property<ViewGroup.LayoutParams, Integer> preIcsHeightProperty;

	/**
	 * May be null. When set, it is suspended at the start of each animation and resumed on end or
	 * cancel.
	 */
	private SmartUpdateFrame neighbourView;

	/**
	 * @see LinearLayout#LinearLayout(Context)
	 */
	public GrowingLayout(Context context) {
		super(context);
		this.initialize(context, null);
	}

	/**
	 * @see LinearLayout#LinearLayout(Context, AttributeSet)
	 */
	public GrowingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize(context, attrs);
	}

	/**
	 * @see LinearLayout#LinearLayout(Context, AttributeSet, int)
	 */
	public GrowingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initialize(Context context, AttributeSet attrs) {
		this.setOrientation(VERTICAL);
	}

	public void setNeighbourView(SmartUpdateFrame neighbourView) {
		this.neighbourView = neighbourView;
	}

	@Override
	public void addView(final View view, int index, ViewGroup.LayoutParams params) {

		if (this.neighbourView != null)
			this.neighbourView.setSuspended(true);

		// Kept GONE until its LayoutParams height has been forced to 0, then made visible for the
		// grow animation.
		view.setVisibility(View.GONE);

		// Re-adding a child that is still attached, for example while it is shrinking out, cancels
		// its animator and detaches it first. super.removeView bypasses this class's animated
		// removal.
		if (view.getParent() == this) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				cancelAnimator(view);
			else
				cancelTaggedAnimation(view);

			super.removeView(view);
		}

		super.addView(view, index, params);
		// Measured at full screen width and unbounded height, so the target ignores this layout's
		// own width. The height must be read before it is forced to 0 below.
		final int targetHeight = this.measureHeight(view);
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			animateHeight(targetHeight, view, false, null);
		else
			animateHeightPreIcs(targetHeight, view, false, null);
	}

	@Override
	public void removeView(View view) {
		removeViewAnimated(view, null);
	}

	/**
	 * Does nothing for a view that is not a child here. endAction is posted only after the view
	 * has really been detached.
	 */
	public void removeViewAnimated(final View view, final Runnable endAction) {
		if (view.getParent() == this) {
			if (this.neighbourView != null)
				this.neighbourView.setSuspended(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				animateHeight(0, view, true, endAction);
			else
				animateHeightPreIcs(0, view, true, endAction);
		}
	}

	private int measureHeight(View child) {
		final int defaultWidthSpec = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
		final int defaultHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		child.measure(defaultWidthSpec, defaultHeightSpec);
		return child.getMeasuredHeight();
	}

	private void cancelTaggedAnimation(View view) {

		final Object tag = view.getTag();
		if (tag != null && tag instanceof com.nineoldandroids.animation.ObjectAnimator)
			if (((com.nineoldandroids.animation.ObjectAnimator) tag).isRunning()) {
				((com.nineoldandroids.animation.ObjectAnimator) tag).cancel();
			}
	}

	private void animateHeightPreIcs(int targetHeight, final View view, final boolean removeAfter, final Runnable endAction) {
		// The 0, 0 values are placeholders that setIntValues replaces. The animator is put in the
		// view's tag before it starts, so a cancel or the removal check can find it.
		final com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofInt(view.getLayoutParams(), getAnimPropertyPreICS(), 0, 0);
		view.setTag(animator);
		// Changing LayoutParams.height does not trigger layout by itself, so each frame asks both
		// the child and this layout to lay out again.
		animator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
				view.requestLayout();
				requestLayout();
			}
		});

		// Starts from whatever height the LayoutParams currently hold: 0 for a fresh add.
		animator.setIntValues(view.getLayoutParams().height, targetHeight);
		animator.setDuration(350L);
		animator.setupStartValues();
		animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

			}

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				// Same stale-tag guard as in animateHeight: the removal is posted, and it runs
				// only if this animator is still the view's tag.
				if (removeAfter)
					post(new Runnable() {
						@Override
						public void run() {
							if (view.getTag() == animator) {
								GrowingLayout.super.removeView(view);
								if (endAction != null)
									post(endAction);
							}
						}
					});
				else if (endAction != null)
					post(endAction);


				if (neighbourView != null)
					neighbourView.setSuspended(false);
			}

			@Override
			public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
				if (neighbourView != null)
					neighbourView.setSuspended(false);
			}

			@Override
			public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

			}
		});

		animator.start();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void cancelAnimator(View view) {
		Object tag = view.getTag();
		if (tag != null) {
			if (tag instanceof ObjectAnimator) {
				if (((ObjectAnimator) tag).isRunning())
					((ObjectAnimator) tag).cancel();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void animateHeight(int targetHeight, final View view, final boolean removeAfter, final Runnable endAction) {

		// Platform counterpart of animateHeightPreIcs; here onAnimationStart also makes the view
		// visible.
		final ObjectAnimator heightAnimator = ObjectAnimator.ofInt(view.getLayoutParams(), getAnimPropertyIcs(), 0, 0);
		view.setTag(heightAnimator);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.requestLayout();
				requestLayout();
			}
		});
		heightAnimator.setIntValues(view.getLayoutParams().height, targetHeight);
		heightAnimator.setDuration(350L);

		heightAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancel also reaches onAnimationEnd, so when addView cancels a shrink, this
				// runnable is still posted. By then the tag holds the new grow animator, the check
				// fails, and the re-added view stays.
				if (removeAfter)
					post(new Runnable() {
						@Override
						public void run() {
							if (view.getTag() == heightAnimator) {
								GrowingLayout.super.removeView(view);
								if (endAction != null)
									post(endAction);
							}
						}
					});
				else if (endAction != null)
					post(endAction);

				if (neighbourView != null)
					neighbourView.setSuspended(false);

			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if (neighbourView != null)
					neighbourView.setSuspended(false);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		heightAnimator.start();
	}


	private static Property<ViewGroup.LayoutParams, Integer> getAnimPropertyIcs() {

		// Uses the raw Property type, so get and set cast the carrier and the value themselves.
		if (icsHeightProperty == null)
			icsHeightProperty = new Property(Integer.class, "height") {

				@Override
				public Object get(Object carrier) {
					return this.getHeight((ViewGroup.LayoutParams) carrier);
				}

				@Override
				public void set(Object carrier, Object value) {
					this.setHeight((ViewGroup.LayoutParams) carrier, (Integer) value);
				}

				public Integer getHeight(ViewGroup.LayoutParams carrier) {
					return carrier.height;
				}

				public void setHeight(ViewGroup.LayoutParams carrier, Integer value) {
					carrier.height = value;
				}
			};

		return icsHeightProperty;
	}


	private static com.nineoldandroids.util.Property<ViewGroup.LayoutParams, Integer> getAnimPropertyPreICS() {

		if (preIcsHeightProperty == null)
			preIcsHeightProperty = new com.nineoldandroids.util.Property<ViewGroup.LayoutParams, Integer>(Integer.class, "height") {

				@Override
				public Integer get(ViewGroup.LayoutParams carrier) {
					return carrier.height;
				}

				@Override
				public void set(ViewGroup.LayoutParams carrier, Integer value) {
					carrier.height = value;
				}
			};

		return preIcsHeightProperty;
	}
}
