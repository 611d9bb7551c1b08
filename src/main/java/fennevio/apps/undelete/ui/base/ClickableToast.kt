package fennevio.apps.undelete.ui.base

import android.content.Context
import android.view.View
import android.widget.Toast

/**
 * A toast whose tap runs an action (after a restore: open the folder the files went to).
 */
class ClickableToast private constructor(val toast: Toast) {

    fun show() = toast.show()

    companion object {
        fun make(context: Context, textId: Int, duration: Int, action: () -> Unit): ClickableToast {
            val toast = Toast.makeText(context, textId, duration)
            toast.view?.setOnClickListener(View.OnClickListener {
                toast.cancel()
                action()
            })
            return ClickableToast(toast)
        }
    }
}
