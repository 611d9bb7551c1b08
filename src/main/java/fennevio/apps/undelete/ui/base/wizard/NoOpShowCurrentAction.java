/*
 * Shared do-nothing zero-argument function that returns Unit. SlidePresenter.showCurrentView
 * passes it as the end callback when replaying the first child.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpShowCurrentAction extends Lambda implements Function0 {
    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
    }

    public static final NoOpShowCurrentAction INSTANCE = new NoOpShowCurrentAction();
    NoOpShowCurrentAction() {
        super(0);
    }
}
