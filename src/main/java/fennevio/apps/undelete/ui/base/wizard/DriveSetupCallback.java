/*
 * Configures the DriveBatchTask that DriveFileHelper.mkdirs passes back from startDriveUpload.
 * When the target folder is ready, its id, the file list and the folder name go to
 * RestoreWizard.uploadToPath, which starts the per-file Drive upload chain. If folder setup fails,
 * a dialog offers retry, which calls startUpload with the same list again, or abort, which removes
 * the restore progress view and clears the abortable state. There is no skip button, because no
 * file upload has started yet.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.google.api.services.drive.model.File;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.DriveBatchTask;

import java.util.List;

import tiny.lib.dialogs.Dialogs;
import tiny.lib.sync.GDriveSync;

import tiny.lib.dialogs.AppContext;

final class DriveSetupCallback extends Lambda implements Function1 {
  DriveSetupCallback(RestoreWizard wizard, List files, String folderName) {
    super(1);
    this.wizard = wizard;
    this.files = files;
    this.folderName = folderName;
  }

  @Override
  public Object invoke(Object value) {
    this.onDriveReady((DriveBatchTask)value);
    return Unit.INSTANCE;
  }

  public final void onDriveReady(DriveBatchTask task) {
    Intrinsics.checkParameterIsNotNull(task, "$receiver");
    task.setOnFileReady((Function1)(new Function1() {
      public Object invoke(Object value) {
        handleFolder((File)value);
        return Unit.INSTANCE;
      }

      public final void handleFolder(File it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        RestoreWizard target = wizard;
        List fileList = files;
        // The folder id is required. A null id throws NullPointerException here instead of
        // starting uploads.
        String folderId = it.getId();
        if (folderId == null) {
          Intrinsics.throwNpe();
        }

        // The wizard's restore progress panel becomes the progress holder. ListDoneCallback later
        // removes this same panel's view.
        target.uploadToPath(fileList, folderId, folderName, wizard.getRestoreProgress());
      }
    }));
    task.setOnError((Function1)(new Function1() {
      public Object invoke(Object value) {
        this.handleError(((Number)value).intValue());
        return Unit.INSTANCE;
      }

      public final void handleError(int resId) {
        AppContext.instance.getStore();
        Dialogs.AlertDialogBuilder builder = new Dialogs.AlertDialogBuilder();
        builder.setTitle(R.string.error);
        builder.setMessage(GDriveSync.toErrorResId(resId));
        Function1 callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.retry((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void retry(DialogInterface it) {
            // With the default RestoreWizard.startUpload this reruns startDriveUpload: the abort
            // flag is reset and folder creation is requested again for the same list.
            wizard.startUpload(files);
          }
        });
        builder.setPositiveButton(R.string.retry, callback);
        callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.abort((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void abort(DialogInterface it) {
            // Abort undoes the UI set up by startDriveUpload. No end callback exists yet at this
            // stage, so removing the view and clearing abortable happen here directly.
            wizard.getProgress().removeView(wizard.getRestoreProgress().getView());
            wizard.setAbortable(false);
          }
        });
        builder.setNegativeButton(R.string.abort, callback);
        builder.create().show();
      }
    }));
  }

  private final RestoreWizard wizard;
  private final List files;
  private final String folderName;
}
