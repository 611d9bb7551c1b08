/*
 * Shared one-argument lambda used as DriveBatchTask's default error callback; invoke unboxes the
 * argument as a Number and discards it, so a null argument throws.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpErrorHandler extends Lambda implements Function1 {
    public static final NoOpErrorHandler INSTANCE = new NoOpErrorHandler();

    NoOpErrorHandler() {
        super(1);
    }

    public final void handle(int i) {
    }

    @Override
    public Object invoke(Object obj) {
        handle(((Number) obj).intValue());
        return Unit.INSTANCE;
    }
}
