/*
 * Applies a finished preview load to a PreviewFragment. The loader's onComplete callback gets the
 * result, file details are shown if the loader is marked loaded, then the progress bar is hidden
 * and the error text cleared. LoadPreviewTask creates one per load and passes it to
 * runWithContext, which supplies the fragment to invoke.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.WeakContextTask;

final class ApplyLoadedResult extends Lambda implements Function1 {
    /**
     * Value the loader's load function returned, passed unchanged to onComplete.
     */
    final Object result;
    
    final LoadPreviewTask task;
    
    final WeakContextTask contextTask;

    ApplyLoadedResult(Object result, LoadPreviewTask task, WeakContextTask contextTask) {
        super(1);
        this.result = result;
        this.task = task;
        this.contextTask = contextTask;
    }

    @Override
    public Object invoke(Object p1) {
        applyLoadedResult((PreviewFragment) p1);
        return Unit.INSTANCE;
    }

    public final void applyLoadedResult(PreviewFragment it) {
        try {
            task.loader.getOnComplete().invoke(result);

            if (task.loader.isLoaded()) {
                it.showFileDetails(task.file);
            }

            it.showLoading(false);
            it.showError(0);

        } catch (Exception e) {
            // Any failure while applying, including one thrown by onComplete, switches the
            // fragment to the failed-preview message and logs a warning instead of propagating.
            final Future future = contextTask.runWithContext((Function1) ShowPreviewError.INSTANCE);

            if (future != null && future instanceof CharSequence) {
                LogKt.logWarningForClass(it, future, e);
            } else {
                LogKt.logWarningForClass(it, "Error", e);
            }

        }
    }
}
