/*
 * Shared default error callback of TransferCallbacks; the code is unboxed from a Number and
 * ignored, and a null argument throws on unboxing.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpIntHandler extends Lambda implements Function1 {
    public static final NoOpIntHandler INSTANCE = new NoOpIntHandler();

    NoOpIntHandler() {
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
