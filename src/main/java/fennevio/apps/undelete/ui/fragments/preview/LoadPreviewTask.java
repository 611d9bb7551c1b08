/*
 * Runs one preview load. It calls the loader's load function on the file, then hands the result to
 * the fragment by giving an ApplyLoadedResult to runWithContext. PreviewFragment.loadFile builds
 * it and passes it to runAsync, and ApplyLoadedResult reads its file and loader fields back.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import fennevio.apps.undelete.storage.FileObject;

import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.WeakContextTask;

final class LoadPreviewTask extends Lambda implements Function1 {
    
    final FileObject file;
    
    final PreviewFragment.PreviewLoader loader;

    LoadPreviewTask(PreviewFragment.PreviewLoader loader, FileObject file) {
        super(1);
        this.loader = loader;
        this.file = file;
    }

    @Override
    public Object invoke(Object p1) {
        runLoad((WeakContextTask<PreviewFragment>) p1);
        return Unit.INSTANCE;
    }

    public final void runLoad(WeakContextTask<PreviewFragment> $receiver) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");

        try {
            // getLoadFunction throws IllegalStateException if no load function was set, because it
            // is backed by Delegates.notNull; that lands in the catch below like any load error.
            final Object r = loader.getLoadFunction().invoke(file);

            $receiver.runWithContext((Function1) new ApplyLoadedResult(r, this, $receiver));

        } catch (Exception e) {
            // ShowLoadError replaces the spinner with the failed-preview message, then a warning
            // is logged with the exception.
            final Future<Object> future = $receiver.runWithContext((Function1) ShowLoadError.INSTANCE);

            if (future != null && future instanceof CharSequence) {
                LogKt.logWarningForClass($receiver, future, e);
            } else {
                LogKt.logWarningForClass($receiver, "Error", e);
            }
        }
    }
}
