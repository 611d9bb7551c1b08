/*
 * Lets a wizard step upload a list of FileObjects file by file, using two parallel pipelines in
 * RestoreWizardKt. The first pipeline is startDriveUpload: it prepares the progress UI and
 * requests an "Undeleter/<model>/<volume>" folder through DriveFileHelper.mkdirs.
 * DriveSetupCallback then calls uploadToPath, and uploadNextFile sends one file at a time through
 * DriveFileScanCallback. The second pipeline is startFolderUpload: it goes through uploadToFolder
 * and uploadListWithProgress to uploadNextInFolder, which calls FileUploadHelper.upload with the
 * DropboxManager instance and DriveScanCallback. Both pipelines reset the shared abort flag at the
 * start, check it before each file, and report a final Boolean to an end callback that clears
 * abortable.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.os.Build;
import android.support.v7.view.ActionMode;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;

import tiny.lib.misc.InstanceFactory;
import tiny.lib.sync.DropboxManager;
import tiny.lib.sync.GDriveSync;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.ScanActivity;
import fennevio.apps.undelete.ui.base.ProgressPanel;
import fennevio.apps.undelete.util.DriveFileHelper;
import fennevio.apps.undelete.util.FileUploadHelper;

import java.util.Iterator;
import java.util.List;

import tiny.lib.dialogs.AppContext;

public interface RestoreWizard extends AbortableStep {

    /**
     * DriveScanCallback calls this after each file, so the chain re-enters here once per file.
     * Overriding it changes how that chain continues.
     */
    default void iterateFiles(ScanActivity.PeekingIterator<FileObject> files, String path, Function1<? super FileObject, Unit> start, Function1<? super Boolean, Unit> end) {
        RestoreWizardKt.uploadNextInFolder(this, files, path, start, end);
    }

    /**
     * DriveFileScanCallback re-enters the Drive chain through this method after each file, retry
     * or skip.
     */
    default void uploadFromIterator(ScanActivity.PeekingIterator<FileObject> files, String folderId, Function1<? super FileObject, Unit> start, Function1<? super Boolean, Unit> end) {
        RestoreWizardKt.uploadNextFile(this, files, folderId, start, end);
    }

    /**
     * DriveSetupCallback's retry goes through this method, so an override also changes what retry
     * does.
     */
    default void startUpload(List<? extends FileObject> files) {
        RestoreWizardKt.startDriveUpload(this, files);
    }

    default void uploadToFolder(List<? extends FileObject> files, String folderName, ProgressPanel progressHolder) {
        RestoreWizardKt.uploadListWithProgress(this, files, folderName, progressHolder);
    }

    default void uploadToPath(List<? extends FileObject> list, String folder, String path, ProgressPanel progressHolder) {
        RestoreWizardKt.uploadListToDriveFolder(this, list, folder, path, progressHolder);
    }

    /**
     * The volume's file name becomes the last segment of both upload folder paths.
     */
    StorageVolume getVolume();

    // Shared implementations of the upload steps used by RestoreWizard implementors.
    public final static class RestoreWizardKt {
        public static final void startDriveUpload(final RestoreWizard wizard, final List<? extends FileObject> files) {
            // A null or empty list returns before the abort flag, the UI or the network is
            // touched, so no end callback ever fires.
            if (files == null || files.isEmpty()) {
                return;
            }

            // The reset must happen before the chain starts, because uploadNextFile checks the
            // flag before every file. A flag left set by an earlier abort would otherwise end this
            // run at once with false.
            wizard.getAbortFlag().set(false);
            wizard.setAbortable(true);


            String folderName;
            // The UI changes must run on the UI thread. Off it they are posted, and the folder
            // request below goes out without waiting for the posted block to run.
            if (Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {

                ActionMode actionMode = wizard.getActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }

                wizard.getProgress().addView(wizard.getRestoreProgress().getView());

                ProgressPanel progress = wizard.getRestoreProgress();
                CharSequence progressText = (CharSequence) AppContext.instance.getString(R.string.restore_files_progress, new Object[]{
                        Integer.valueOf(0), Integer.valueOf(files.size())});
                Intrinsics.checkExpressionValueIsNotNull(progressText, "Ex.getString(R.string.re…_progress, 0, files.size)");
                // The position argument is -1 before any file has started. ListProgressCallback
                // later passes the real count starting at 0.
                progress.update(-1, R.string.message_initializing, progressText);
            } else {

                InstanceFactory.post(new Runnable() {
                    public final void run() {
                        ActionMode actionMode = wizard.getActionMode();
                        if (actionMode != null) {
                            actionMode.finish();
                        }

                        wizard.getProgress().addView(wizard.getRestoreProgress().getView());

                        ProgressPanel progress = wizard.getRestoreProgress();
                        CharSequence progressText = (CharSequence) AppContext.instance.getString(R.string.restore_files_progress, new Object[]{
                                Integer.valueOf(0), Integer.valueOf(files.size())});
                        Intrinsics.checkExpressionValueIsNotNull(progressText, "Ex.getString(R.string.re…_progress, 0, files.size)");
                        progress.update(-1, R.string.message_initializing, progressText);
                    }
                });
            }

            // The regex matches a slash or a backslash, so a model string such as "AB/C" becomes
            // "AB C". With a volume file name of "sdcard", the result is "Undeleter/AB C/sdcard".
            folderName = "Undeleter/" + new Regex("[\\\\//]").replace(Build.MODEL, " ") + "/" + wizard.getVolume().getFileName();
            // The null argument, the 2 and the trailing null follow Kotlin's $default calling
            // convention, so mkdirs uses its default for the omitted parameter. DriveSetupCallback
            // continues the upload once the folder exists.
            DriveFileHelper.mkdirs$default(GDriveSync.getInstance(), folderName, (String) null, (Function1) (new DriveSetupCallback(wizard, files, folderName)), 2, (Object) null);
        }

        public static final void uploadListToDriveFolder(final RestoreWizard wizard, List<? extends FileObject> list, String folder, String path, final ProgressPanel progressHolder) {
            Intrinsics.checkParameterIsNotNull(folder, "folder");
            Intrinsics.checkParameterIsNotNull(path, "path");
            Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");

            // toList makes a separate copy, so later changes to the caller's list do not change
            // the count or the iteration. A null list leads to no upload and no end callback.
            final List files = list != null ? CollectionsKt.toList(list) : null;
            Iterator iterator = files != null ? files.iterator() : null;
            if (iterator != null && files != null) {

                // These holders are shared by every call of the progress callback for this list,
                // and that is how the count survives across files.
                final Ref.IntRef index = new Ref.IntRef();
                index.element = 0;
                final Ref.ObjectRef lastFile = new Ref.ObjectRef();
                lastFile.element = (FileObject) null;

                    if (Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {
                    // The bars are reset to 0 and the maximum set to the file count before the
                    // first file, so ListProgressCallback never sets the maximum.
                    progressHolder.setProgress(index.element);
                    progressHolder.setSecondaryProgress(index.element);
                    progressHolder.setMax(files.size());
                } else {
                    InstanceFactory.post(new Runnable() {
                        public final void run() {
                            progressHolder.setProgress(index.element);
                            progressHolder.setSecondaryProgress(index.element);
                            progressHolder.setMax(files.size());
                        }
                    });
                }

                // The same progressHolder goes to both callbacks. ListDoneCallback removes its
                // view once the chain reports its result.
                wizard.uploadFromIterator(new ScanActivity.PeekingIterator<FileObject>(iterator), folder, (Function1) (new ListProgressCallback(progressHolder, index, files, lastFile)), (Function1) (new ListDoneCallback(wizard, path, progressHolder)));
            }
        }

        // Uploads the next file to the Drive folder; the callbacks continue with the rest until done or aborted.
        public static final void uploadNextFile(final RestoreWizard wizard, final ScanActivity.PeekingIterator<FileObject> files, final String folderId, final Function1<? super FileObject, Unit> start, final Function1<? super Boolean, Unit> end) {
            Intrinsics.checkParameterIsNotNull(files, "files");
            Intrinsics.checkParameterIsNotNull(folderId, "folderId");
            Intrinsics.checkParameterIsNotNull(start, "start");
            Intrinsics.checkParameterIsNotNull(end, "end");

            // There are three outcomes. If a file remains and there is no abort, it is uploaded.
            // If the flag is set, end gets false. If the iterator is empty, end gets true unless
            // an abort arrived meanwhile.
            if (files.hasNext()) {

                if (!wizard.getAbortFlag().get()) {

                    // The file is taken from the iterator before its upload starts. A later call
                    // continues with the next file, unless retry passes the iterator returned by
                    // setPeeked.
                    final FileObject file = files.next();

                    // Only the generated name and the folder id go to saveFile.
                    // DriveFileScanCallback supplies the content and calls back into
                    // uploadFromIterator.
                    DriveFileHelper.saveFile(GDriveSync.getInstance(), file.generateName(), folderId, (Function1) (new DriveFileScanCallback(wizard, file, start, files, folderId, end)));
                } else {
                    end.invoke(Boolean.valueOf(false));
                }
            } else {

                // With 2 files and no abort, the third call lands here and reports true. An abort
                // that arrived during the last upload turns this into false.
                end.invoke(Boolean.valueOf(!wizard.getAbortFlag().get()));
            }

        }

        /**
         * Mirrors startDriveUpload, but with no folder creation step: it builds a path and hands
         * straight over to uploadToFolder.
         */
        public static final void startFolderUpload(final RestoreWizard wizard, final List<? extends FileObject> files) {
            if (files == null || files.isEmpty()) {
                return;
            }

            wizard.getAbortFlag().set(false);
            wizard.setAbortable(true);


            String folderName;
            if (Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {

                ActionMode actionMode = wizard.getActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }

                // The panel is made indeterminate and filled in before its view is added, which is
                // the reverse of the order in startDriveUpload.
                wizard.getRestoreProgress().setIndeterminate(true);

                ProgressPanel progress = wizard.getRestoreProgress();
                CharSequence progressText = (CharSequence) AppContext.instance.getString(R.string.restore_files_progress, new Object[]{
                        Integer.valueOf(0), Integer.valueOf(files.size())});
                Intrinsics.checkExpressionValueIsNotNull(progressText, "Ex.getString(R.string.re…_progress, 0, files.size)");
                progress.update(-1, R.string.message_initializing, progressText);

                wizard.getProgress().addView(wizard.getRestoreProgress().getView());
            } else {

                InstanceFactory.post(new Runnable() {
                    public final void run() {
                        ActionMode actionMode = wizard.getActionMode();
                        if (actionMode != null) {
                            actionMode.finish();
                        }

                        wizard.getRestoreProgress().setIndeterminate(true);

                        ProgressPanel progress = wizard.getRestoreProgress();
                        CharSequence progressText = (CharSequence) AppContext.instance.getString(R.string.restore_files_progress, new Object[]{
                                Integer.valueOf(0), Integer.valueOf(files.size())});
                        Intrinsics.checkExpressionValueIsNotNull(progressText, "Ex.getString(R.string.re…_progress, 0, files.size)");
                        progress.update(-1, R.string.message_initializing, progressText);

                        wizard.getProgress().addView(wizard.getRestoreProgress().getView());
                    }
                });
            }

            // This path has no "Undeleter/" prefix. Model "AB/C" and volume "sdcard" give "AB
            // C/sdcard".
            folderName = new Regex("[\\\\//]").replace(Build.MODEL, " ") + "/" + wizard.getVolume().getFileName();
            wizard.uploadToFolder(files, folderName, wizard.getRestoreProgress());
        }

        public static final void uploadListWithProgress(final RestoreWizard wizard, List<? extends FileObject> list, String path, final ProgressPanel progressHolder) {
            Intrinsics.checkParameterIsNotNull(path, "path");
            Intrinsics.checkParameterIsNotNull(progressHolder, "progressHolder");

            // The list is copied as in uploadListToDriveFolder. No bar reset or maximum is set
            // here, because FileProgressCallback sets the maximum on each file.
            final List files = list != null ? CollectionsKt.toList(list) : null;
            Iterator iterator = files != null ? files.iterator() : null;
            if (iterator != null && files != null) {

                final Ref.IntRef index = new Ref.IntRef();
                index.element = 0;
                final Ref.ObjectRef lastFile = new Ref.ObjectRef();
                lastFile.element = (FileObject) null;

                // RestoreDoneCallback gets the path for its success toast and removes the wizard's
                // restore progress view when the chain ends.
                wizard.iterateFiles(new ScanActivity.PeekingIterator<FileObject>(iterator), path, (Function1) (new FileProgressCallback(progressHolder, files, index, lastFile)), (Function1) (new RestoreDoneCallback(wizard, path)));
            }

        }

        // Uploads the next file below the given path; the callbacks continue with the rest until done or aborted.
        public static final void uploadNextInFolder(final RestoreWizard wizard, final ScanActivity.PeekingIterator<FileObject> files, final String path, final Function1<? super FileObject, Unit> start, final Function1<? super Boolean, Unit> end) {
            Intrinsics.checkParameterIsNotNull(files, "files");
            Intrinsics.checkParameterIsNotNull(path, "path");
            Intrinsics.checkParameterIsNotNull(start, "start");
            Intrinsics.checkParameterIsNotNull(end, "end");

            // This uses the same three-way decision as uploadNextFile: upload the next file, end
            // with false on abort, or end with the abort state once the iterator is empty.
            if (files.hasNext()) {

                if (!wizard.getAbortFlag().get()) {

                    final FileObject file = files.next();

                    // The upload target joins the path and the generated name with a slash. Path
                    // "AB C/sdcard" and name "x.jpg" give "AB C/sdcard/x.jpg".
                    FileUploadHelper.upload(DropboxManager.getInstance(), path + "/" + file.generateName(), (Function1) (new DriveScanCallback(wizard, file, start, files, path, end)));
                } else {
                    end.invoke(Boolean.valueOf(false));
                }
            } else {

                end.invoke(Boolean.valueOf(!wizard.getAbortFlag().get()));
            }

        }

        /**
         * Defers to AbortableStep.Helper, which may ask the user before aborting.
         */
        public static boolean isCancelled(RestoreWizard restoreWizard) {
            // The result is exactly what confirmAbort returns for this wizard. No state in
            // RestoreWizardKt is changed here.
            return AbortableStep.Helper.confirmAbort((AbortableStep) restoreWizard);
        }
    }
}
