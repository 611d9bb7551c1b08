/*
 * Shared function object that takes no arguments, does nothing and returns Unit; FSListActivity
 * passes it as the toast action when no viewer app is found.
 */
package fennevio.apps.undelete.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpAction extends Lambda<Unit> implements Function0<Unit> {
    @Override
    public final Unit invoke() {
        doNothing();
        return Unit.INSTANCE;
    }

    public final void doNothing() {
    }

    public static final NoOpAction INSTANCE;
    NoOpAction() { super(0);}

    static
    {
        INSTANCE = new NoOpAction();
    }
}
