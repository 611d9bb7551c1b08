/*
 * No-op used as PreviewLoader's default onComplete, so a loader configured without a completion
 * callback can still be handed its result.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class IgnoreResult extends Lambda implements Function1 {
    public static final IgnoreResult INSTANCE = new IgnoreResult();

    IgnoreResult() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        ignore(p1);
        return Unit.INSTANCE;
    }

    public final void ignore(Object it) {
    }
}
