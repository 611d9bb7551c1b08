/*
 * Runs one restore copy on a worker thread: it creates the target folder, saves the file through
 * FileSystemScanner with the activity's abort flag and progress panel, and reports the result
 * through PreviewActivity.showRestoreResult. It then asks the media scanner to index the new file,
 * removes the progress view on the UI thread and clears the activity's restore flag, undoing what
 * DestinationHandler set before submitting the task.
 */
package fennevio.apps.undelete.ui;

import android.content.Context;
import android.media.MediaScannerConnection;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// Background part of a restore: copies the file into the chosen folder and reports the result.
final class CopyFileTask extends Lambda<Unit> implements Function0<Unit> {
    final FileObject fileObject;
    final DestinationHandler handler;
    final String folder;

    @Override
    public Unit invoke() {
        copy();
        return Unit.INSTANCE;
    }

    public final void copy() {
        // The "/" prefix is added after trimSlashes, so the folder always resolves as an absolute
        // path.
        File dir = new File("/" + FileSystemScanner.Companion.getInst().trimSlashes(this.folder));
        dir.mkdirs();
        final File file = new File(dir, this.fileObject.generateName());
        // The boolean from saveFile picks the success or error toast; showRestoreResult posts that
        // toast to the UI thread itself.
        this.handler.restoreAction.activity.showRestoreResult(FileSystemScanner.Companion.getInst().saveFile(this.fileObject, file, this.handler.restoreAction.activity.getAbortFlag(), this.handler.restoreAction.activity.getRestoreProgress(), true), dir);
        final Context context = (Context)this.handler.restoreAction.activity;
        final String[] array = new String[1];
        final String absolutePath = file.getAbsolutePath();
        array[0] = absolutePath == null ? "" : absolutePath;
        // Null MIME types let the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(context, array, (String[]) null, (MediaScannerConnection.OnScanCompletedListener)EmptyScanListener.INSTANCE);
        this.handler.restoreAction.activity.runOnUiThread((Runnable) new Runnable() {
            @Override
            public final void run() {
                CopyFileTask.this.handler.restoreAction.activity.getProgress()
                        .removeView(CopyFileTask.this.handler.restoreAction.activity.getRestoreProgress().getView());
            }
        });
        PreviewActivity.setRestoreInProgress(this.handler.restoreAction.activity, false);
    }

    CopyFileTask(final FileObject fileObject, final DestinationHandler handler, final String folder) {
        super(0);
        this.fileObject = fileObject;
        this.handler = handler;
        this.folder = folder;
    }
}
