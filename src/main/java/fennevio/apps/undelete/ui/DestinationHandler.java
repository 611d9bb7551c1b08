/*
 * Receives the folder path chosen in the restore dialog and starts the copy for the activity's
 * current file. With no current file it does nothing; otherwise it marks the restore as in
 * progress and shows the progress panel before submitting a CopyFileTask, which later reverses
 * both.
 */
package fennevio.apps.undelete.ui;

import fennevio.apps.undelete.storage.FileObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tiny.lib.dialogs.ThreadPools;

// Called with the folder picked for the restore; starts the copy in the background.
final class DestinationHandler extends Lambda implements Function1 {
    final RestoreAction restoreAction;

    @Override
    public Object invoke(final Object o) {
        // The cast expects the dialog to pass a String.
        this.onDestinationChosen((String)o);
        return Unit.INSTANCE;
    }

    public final void onDestinationChosen(final String s) {
        // A null path throws here before any state changes.
        Intrinsics.checkParameterIsNotNull(s, "it");
        final FileObject currentFile = PreviewActivity.getCurrentFile(this.restoreAction.activity);
        if (currentFile != null) {
            final FileObject fileObject = currentFile;
            PreviewActivity.setRestoreInProgress(this.restoreAction.activity, true);
            this.restoreAction.activity.getProgress().addView(this.restoreAction.activity.getRestoreProgress().getView());
            ThreadPools.instance.submitCached((Function0) new CopyFileTask(fileObject, this, s));
        }
    }

    DestinationHandler(final RestoreAction restoreAction) {
        super(1);
        this.restoreAction = restoreAction;
    }
}
