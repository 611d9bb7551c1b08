package fennevio.apps.undelete.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Text view in which taps on ClickableSpan text fire the span, without needing a movement method.
 */
public class ClickableTextView extends TextView {

	public ClickableTextView(Context context) {
		super(context);
	}

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param x the x coordinate of the tap
	 * @param y the y coordinate of the tap
	 * @return the character offset at the tap position, or -1 if there is no layout
	 */

	public int findOffset(float x, float y) {

		if (getLayout() == null) {
			return -1;
		}

		// Find the line that the tap y occured on
		final int line = lineForY(y);

		final int offset = offsetForLine(line, x);

		return offset;
	}

	private int offsetForLine(int line, float x) {

		// The tap x is moved into the text area and shifted by the horizontal scroll before the
		// layout is asked for an offset.
		final float localX = clampedX(x);
		return getLayout().getOffsetForHorizontal(line, localX);
	}

	private float clampedX(float x) {
		// Ensure the tap x is within the left and right padding
		x = Math.max(0f, x - getTotalPaddingLeft());
		// The upper bound is the last pixel column inside the right padding, hence the -1.
		x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
		x += getScrollX();
		return x;
	}

	private int lineForY(float y) {
		// Ensure the tap y is within the top and bottom text padding
		y = Math.max(0f, y - getTotalPaddingTop());
		// The upper bound is the last pixel row inside the bottom padding; the value is then cast
		// to int for the layout lookup.
		y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
		y += getScrollY();

		final int line = getLayout().getLineForVertical((int) y);
		return line;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean isConsumed = super.onTouchEvent(event);

		final int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				final float x = event.getX();
				final float y = event.getY();
				final CharSequence fullText = getText();

				if (fullText instanceof Spanned) {

					final int offset;
					// API 14 and above use the built-in offset lookup; older versions use
					// findOffset. findOffset returns -1 when there is no layout yet.
					if (Build.VERSION.SDK_INT >= 14)
						offset = getOffsetForPosition(x, y);
					else
						offset = findOffset(x, y);

					final ClickableSpan[] spans = ((Spanned) fullText).getSpans(offset, offset, ClickableSpan.class);

					// The event counts as consumed whenever a span lies under the touch, so DOWN
					// is claimed and UP is delivered here.
					isConsumed = spans != null && spans.length > 0;

					// Only the first span at the offset is clicked, and only on UP.
					if (action == MotionEvent.ACTION_UP && isConsumed)
						spans[0].onClick(this);

				}


		}
		return isConsumed;
	}
}
