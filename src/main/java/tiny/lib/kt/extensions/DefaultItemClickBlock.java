/*
 * Stateless default for the item-click callback: after null checks on both arguments it returns
 * true, reporting every click as handled even though nothing acts on it. The Object overload casts
 * the arguments and boxes the result for Function2.
 */
package tiny.lib.kt.extensions;

import android.support.v7.view.ActionMode;
import android.view.MenuItem;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultItemClickBlock extends Lambda implements Function2 {
    public static final DefaultItemClickBlock INSTANCE = new DefaultItemClickBlock();

    @Override
    public Object invoke(Object o, Object o1) {
        return invoke((ActionMode) o, (MenuItem) o1);
    }

    public final boolean invoke(ActionMode mode, MenuItem item) {
        Intrinsics.checkParameterIsNotNull(mode, "a");
        Intrinsics.checkParameterIsNotNull(item, "b");
        return true;
    }

    DefaultItemClickBlock() {
        super(2);
    }
}
