/*
 * Stateless zero-argument lambda, shared as one instance, that does nothing and returns Unit;
 * TransferCallbacks uses it as the default cancel and start callback.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpCancelAction extends Lambda implements Function0 {
    public static final NoOpCancelAction INSTANCE = new NoOpCancelAction();

    NoOpCancelAction() {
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
