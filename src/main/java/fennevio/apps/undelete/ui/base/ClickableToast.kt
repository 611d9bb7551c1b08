/*
 * Builds a Toast whose view is a dark, padded TextView; tapping the text hides the toast and then
 * runs the given action.
 */
package fennevio.apps.undelete.ui.base

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast

/**
 * A toast whose tap runs an action (after a restore: open the folder the files went to).
 */
class ClickableToast private constructor(val toast: Toast) {

    fun show() = toast.show()

    companion object {
        fun make(context: Context, textId: Int, duration: Int, action: () -> Unit): ClickableToast {
            val toast = Toast(context)
            val text = TextView(context)
            text.setText(textId)
            text.setPadding(24, 16, 24, 16)
            // 0xCC000000 is ARGB black at alpha 0xCC (204 of 255, about 80% opaque); toInt() is
            // needed because in Kotlin this literal is a Long.
            text.setBackgroundColor(0xCC000000.toInt())
            text.setTextColor(Color.WHITE)
            text.setOnClickListener(View.OnClickListener {
                // Cancelling first hides the toast before the action runs.
                toast.cancel()
                action()
            })
            toast.view = text
            toast.duration = duration
            return ClickableToast(toast)
        }
    }
}
