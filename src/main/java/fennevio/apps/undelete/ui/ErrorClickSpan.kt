/*
 * A clickable text span whose tap silently logs the fixed tag ERROR_ON_ENUMERATE against the
 * application context.
 */
package fennevio.apps.undelete.ui

import android.text.style.ClickableSpan
import android.view.View
import tiny.lib.dialogs.AppContext
import tiny.lib.log.TinyLog

class ErrorClickSpan : ClickableSpan() {
    override fun onClick(widget: View) {
        TinyLog.logToContextSilently(AppContext.instance, "ERROR_ON_ENUMERATE")
    }
}
