package tiny.lib.misc.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal bar: a title text followed by the action views placed in it. The actions can be
 * enabled and disabled together, and the bar keeps a checked state.
 */
public class ExActionBar extends LinearLayout implements Checkable {

    private final TextView titleView;
    private boolean checked;

    public ExActionBar(Context context) {
        this(context, null);
    }

    public ExActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        titleView = new TextView(context);
        // Width 0 with weight 1: the title takes the space the actions leave and pushes them to
        // the bar's end.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setText(CharSequence text) {
        titleView.setText(text);
    }

    public CharSequence getText() {
        return titleView.getText();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Asks the view to recompute its drawable state after the change.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /** Enables or disables every view of the bar but the title. */
    public void setActionsEnabled(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Compared by identity, so only the title this bar made is skipped. Every view added
            // later counts as an action.
            if (child != titleView)
                child.setEnabled(enabled);
        }
    }
}
