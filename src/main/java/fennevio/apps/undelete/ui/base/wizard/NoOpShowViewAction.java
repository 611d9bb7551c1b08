/*
 * Shared do-nothing zero-argument function that returns Unit.
 * SlidePresenter.showCurrentViewIfNotShown passes it as the end callback when revealing a hidden
 * first child.
 */
package fennevio.apps.undelete.ui.base.wizard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NoOpShowViewAction extends Lambda implements Function0 {
    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }

    public final void perform() {
    }
    public static final NoOpShowViewAction INSTANCE = new NoOpShowViewAction();
    NoOpShowViewAction() {
        super(0);
    }
}
