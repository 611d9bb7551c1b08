/*
 * Stateless default for the prepare callback: it null-checks both arguments and returns true on
 * each prepare. The Object overload casts the arguments and boxes the result for Function2
 * callers.
 */
package tiny.lib.kt.extensions;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultPrepareMenuBlock extends Lambda implements Function2 {
    public static final DefaultPrepareMenuBlock INSTANCE = new DefaultPrepareMenuBlock();

    @Override
    public Object invoke(Object o, Object o1) {
        return invoke((ActionMode) o, (Menu) o1);
    }

    public final boolean invoke(ActionMode mode, Menu menu) {
        Intrinsics.checkParameterIsNotNull(mode, "a");
        Intrinsics.checkParameterIsNotNull(menu, "b");
        return true;
    }

    DefaultPrepareMenuBlock() {
        super(2);
    }
}
