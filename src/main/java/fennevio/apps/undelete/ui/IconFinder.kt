/*
 * Returns the given view's R.id.icon child as an ImageView; throws if it is absent or of another
 * type.
 */
package fennevio.apps.undelete.ui

import android.view.View
import android.widget.ImageView
import fennevio.apps.undelete.R

internal class IconFinder(private val view: View) : Function0<ImageView> {
    override fun invoke(): ImageView = view.findViewById<View>(R.id.icon)!! as ImageView
}
