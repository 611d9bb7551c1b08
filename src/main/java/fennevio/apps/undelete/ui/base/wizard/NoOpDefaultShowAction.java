/*
 * Shared do-nothing zero-argument function that returns Unit. SlidePresenter's static showView
 * substitutes it for onAnimationEnd when mask bit 2 is set.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpDefaultShowAction extends Lambda implements Function0 {
    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
    }

    public static final NoOpDefaultShowAction INSTANCE = new NoOpDefaultShowAction();
    NoOpDefaultShowAction() {
        super(0);
    }
}
