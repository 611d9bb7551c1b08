/*
 * Stateless default for ActionModeCallback's destroy callback: it only rejects a null mode. The
 * generic invoke returns Unit.INSTANCE because Function1 must yield an object even for a void
 * body.
 */
package tiny.lib.kt.extensions;

import android.support.v7.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DefaultDestroyBlock extends Lambda implements Function1 {
    public static final DefaultDestroyBlock INSTANCE = new DefaultDestroyBlock();

    @Override
    public Object invoke(Object o) {
        invoke((ActionMode) o);
        return Unit.INSTANCE;
    }

    public final void invoke(ActionMode it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
    }

    DefaultDestroyBlock() {
        super(1);
    }
}
