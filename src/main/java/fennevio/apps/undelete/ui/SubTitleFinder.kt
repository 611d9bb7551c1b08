/*
 * Returns the given view's R.id.subTitle child as a TextView; throws if it is absent or of another
 * type.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.TextView
import fennevio.apps.undelete.R

internal class SubTitleFinder(private val view: View) : Function0<TextView> {
    override fun invoke(): TextView = view.findViewById<View>(R.id.subTitle)!! as TextView
}
