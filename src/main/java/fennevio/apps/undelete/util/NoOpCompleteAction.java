/*
 * Shared zero-argument lambda that does nothing and returns Unit, serving as TransferCallbacks'
 * default complete callback so FileUploadHelper can invoke it unconditionally.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpCompleteAction extends Lambda implements Function0 {
    public static final NoOpCompleteAction INSTANCE = new NoOpCompleteAction();

    NoOpCompleteAction() {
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
