/*
 * Shared do-nothing zero-argument function that returns Unit. SlidePresenter uses it as its
 * end-of-animation callback until showView stores another.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpEndAction extends Lambda implements Function0 {
    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
    }

    public static final NoOpEndAction INSTANCE = new NoOpEndAction();
    NoOpEndAction() {
        super(0);
    }
}
