/*
 * Counts a ListView's checked items: from Honeycomb on it uses getCheckedItemCount, and before
 * that it counts getCheckedItemIds, whose result is valid only for adapters with stable ids.
 */
package tiny.lib.kt.extensions;

import android.os.Build;
import android.widget.ListView;

import kotlin.jvm.internal.Intrinsics;
import tiny.lib.dialogs.Helpers;

public final class ListViewKt
{
    /**
     * Kotlin-проперти для получения количества отмеченных элементов в списке
     */
    public static final int getCheckedCount(final ListView receiver)
    {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        return Helpers.instance.getVersion().isSupported(Build.VERSION_CODES.HONEYCOMB) ? receiver.getCheckedItemCount() : receiver.getCheckedItemIds().length;
    }
}
