/*
 * Lets a restoring screen ask for a target folder and then copy files there, through default
 * methods that hand off to SaveDialogHelper. showSaveDialog pre-fills an input with the scanner's
 * save directory and passes the trimmed path to the caller's restore callback. restoreTo then
 * writes each file under that folder with FileSystemScanner.saveFile and reports the outcome
 * through showRestoreResult. When the host is also an AbortableStep, the copy shares its abort
 * flag and progress area, and that UI is changed only through posted Runnables.
 */
package fennevio.apps.undelete.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.base.wizard.AbortableStep;
import fennevio.apps.undelete.util.FileSystemScanner;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;

/**
 * Restoring found files into a folder on the device: the dialog that asks for the folder, and the
 * copy that follows. Implemented by the screens that restore (ScanActivity, PreviewActivity).
 */
public interface RestoreDialogs {

    /**
     * Called once the files are restored (or the restore failed) with the folder they went to.
     */
    void showRestoreResult(boolean success, File dir);

    /**
     * Asks for the folder to restore into, offering the scanner's save directory for the file.
     */
    default void showSaveDialog(FileObject file, StorageVolume volume, Function1<? super String, Unit> restore) {
        SaveDialogHelper.restoreToFolder(this, file, volume, restore);
    }

    /**
     * Saves each file into the folder path; runs on a worker thread.
     */
    default void restoreTo(List<? extends FileObject> files, String path, ProgressPanel progress) {
        SaveDialogHelper.restoreTo(this, files, path, progress);
    }

    final class SaveDialogHelper {
        private SaveDialogHelper() {
        }

        public static void restoreToFolder(final RestoreDialogs host, FileObject file, StorageVolume volume,
                final Function1<? super String, Unit> restore) {
            String folder;
            try {
                // With no file there is no scanner folder to ask for, so the default is
                // "Undeleter" under external storage.
                folder = file != null
                        ? FileSystemScanner.Companion.getInst().getSaveDirectory(file, volume)
                        : Environment.getExternalStorageDirectory().getAbsolutePath() + "/Undeleter";
            } catch (Exception e) {
                // A failure to work out the save directory is logged and falls back to the same
                // default folder, so the dialog still opens.
                TinyLog.errorWithThrowable("getSaveDirectory", e);
                folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Undeleter";
            }
            // The host is cast to Activity for both the EditText and the dialog, so an implementer
            // that is not an Activity fails here with a ClassCastException.
            final EditText input = new EditText((Activity) host);
            input.setId(android.R.id.edit);
            input.setSingleLine(true);
            input.setText(folder);
            new AlertDialog.Builder((Activity) host)
                    .setTitle(R.string.title_restore_to)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String path = input.getText().toString().trim();
                            // A blank or whitespace-only entry closes the dialog without calling
                            // restore.
                            if (!path.isEmpty()) {
                                restore.invoke(path);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        public static void restoreTo(final RestoreDialogs host, List<? extends FileObject> files, String path,
                final ProgressPanel progress) {
            // An empty or null list returns at once, and showRestoreResult is not called.
            if (files == null || files.isEmpty()) {
                return;
            }
            // Only an AbortableStep host can stop the copy; any other host gets a fresh flag that
            // nothing else sets, so every file is attempted.
            final AbortableStep step = host instanceof AbortableStep ? (AbortableStep) host : null;
            AtomicBoolean abort = step != null ? step.getAbortFlag() : new AtomicBoolean(false);
            if (step != null) {
                // This method runs off the UI thread, so the progress view is attached through a
                // posted Runnable.
                InstanceFactory.post(new Runnable() {
                    @Override
                    public void run() {
                        step.getProgress().addView(progress.getView());
                    }
                });
            }
            File dir = new File(path);
            // The mkdirs result is not checked; a folder that already exists is left as it is.
            dir.mkdirs();
            boolean success = true;
            for (FileObject file : files) {
                // The flag is checked before each file, so an abort stops the loop between files
                // and leaves those already written in place.
                if (abort.get()) {
                    success = false;
                    break;
                }
                File out = new File(dir, file.generateName());
                // &= does not short-circuit, so a failed file does not stop later ones: with three
                // files where the second fails, the third is still saved and success ends false.
                success &= FileSystemScanner.Companion.getInst().saveFile(file, out, abort, progress, true);
            }
            if (step != null) {
                InstanceFactory.post(new Runnable() {
                    @Override
                    public void run() {
                        // The step stops offering an abort, and the progress view is removed, on
                        // the UI thread after the loop.
                        step.setAbortable(false);
                        step.getProgress().removeView(progress.getView());
                    }
                });
            }
            // The flag is read again because an abort during the last saveFile does not pass
            // through the check at the top of the loop.
            host.showRestoreResult(success && !abort.get(), dir);
        }
    }
}
