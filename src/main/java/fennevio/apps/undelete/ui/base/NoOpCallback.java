/*
 * Shared do-nothing one-argument function that returns Unit. SelectableAdapter starts with it as
 * its callback, so selection changes can always invoke a callback.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpCallback extends Lambda implements Function1 {
    @Override
    public Object invoke(Object item) {
        handle(item);
        return Unit.INSTANCE;
    }

    public final void handle(Object item) {
    }

    public static final NoOpCallback INSTANCE = new NoOpCallback();

    NoOpCallback() {
        super(1);
    }
}
