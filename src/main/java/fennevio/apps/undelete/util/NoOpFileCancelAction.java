/*
 * Shared zero-argument lambda that does nothing and returns Unit; DriveBatchTask uses this one
 * instance for both its default cancel and start callbacks.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpFileCancelAction extends Lambda implements Function0 {
    public static final NoOpFileCancelAction INSTANCE = new NoOpFileCancelAction();

    NoOpFileCancelAction() {
        super(0);
    }

    public final void noOp() {
    }

    @Override
    public Object invoke() {
        noOp();
        return Unit.INSTANCE;
    }
}
