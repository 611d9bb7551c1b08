/*
 * Shared do-nothing one-argument function that returns Unit. SelectableExpandableAdapter holds it
 * as its initial callback, so setItemSelected can always invoke one without a null check.
 */
package fennevio.apps.undelete.ui.base;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpExpandableCallback extends Lambda implements Function1 {
    @Override
    public Object invoke(Object item) {
        handle(item);
        return Unit.INSTANCE;
    }

    public final void handle(Object item) {

    }

    public static final NoOpExpandableCallback INSTANCE = new NoOpExpandableCallback();

    NoOpExpandableCallback() {
        super(1);
    }
}
