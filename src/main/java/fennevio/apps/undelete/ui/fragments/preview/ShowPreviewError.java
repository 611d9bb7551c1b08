package fennevio.apps.undelete.ui.fragments.preview;

import fennevio.apps.undelete.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Shows the generic no-preview message when applying a loaded result throws.
 */
final class ShowPreviewError extends Lambda implements Function1 {
    public static final ShowPreviewError INSTANCE = new ShowPreviewError();

    ShowPreviewError() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        showError((PreviewFragment) p1);
        return Unit.INSTANCE;
    }

    public final void showError(PreviewFragment $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        $receiver.showError(R.string.no_preview_failed);
    }
}
