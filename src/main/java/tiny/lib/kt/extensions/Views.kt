package tiny.lib.kt.extensions

import android.view.View
import android.view.ViewGroup

/**
 * The group's child views, in layout order.
 */
fun ViewGroup.childViews(): List<View> = (0 until childCount).map { getChildAt(it) }
