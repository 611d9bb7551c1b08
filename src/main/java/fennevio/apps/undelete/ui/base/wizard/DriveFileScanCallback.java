/*
 * Configures, for one file, the task that DriveFileHelper.saveFile passes back during the
 * uploadNextFile chain. The task gets a stream provider that reads the captured FileObject from
 * its own device, and the start callback runs for that file at once. When the task reports a
 * finished file, RestoreWizard.uploadFromIterator is called with the same iterator, folder id and
 * callbacks, so the next file follows. On error an alert offers retry, abort or skip. All inner
 * callbacks share the six values captured at construction.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import com.google.api.services.drive.model.File;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.ui.ScanActivity;
import fennevio.apps.undelete.util.DriveFolderTask;

import tiny.lib.dialogs.Dialogs;
import tiny.lib.sync.GDriveSync;

import tiny.lib.dialogs.AppContext;

final class DriveFileScanCallback extends Lambda implements Function1 {
  DriveFileScanCallback(RestoreWizard wizard, FileObject file, Function1 start, ScanActivity.PeekingIterator files, String folderId, Function1 end) {
    super(1);
    this.wizard = wizard;
    this.file = file;
    this.start = start;
    this.files = files;
    this.folderId = folderId;
    this.end = end;
  }

  @Override
  public Object invoke(Object value) {
    // The cast assumes saveFile hands over a DriveFolderTask; any other type throws
    // ClassCastException before the task is configured.
    this.onDriveFolderSetup((DriveFolderTask)value);
    return Unit.INSTANCE;
  }

  public final void onDriveFolderSetup(DriveFolderTask task) {
    Intrinsics.checkParameterIsNotNull(task, "$receiver");
    task.setStreamProvider((Function0)(new Function0() {
      public Object invoke() {
        return this.getStream();
      }

      public final FileContent getStream() {
        // The task calls this whenever it needs the content. The file is read through the device
        // that the FileObject itself reports.
        return file.createStream(file.getDevice());
      }
    }));
    // The task is configured just before its transfer starts; the start action runs now.
    ((Function0)(new Function0() {
      public Object invoke() {
        startFile();
        return Unit.INSTANCE;
      }

      public final void startFile() {
        start.invoke(file);
      }
    })).invoke();
    task.setOnFileReady((Function1)(new Function1() {
      public Object invoke(Object value) {
        this.handleFile((File)value);
        return Unit.INSTANCE;
      }

      public final void handleFile(File it) {
        Intrinsics.checkParameterIsNotNull(it, "it");
        // Success continues the chain one step. The end callback fires only when uploadNextFile
        // finds the iterator empty or the abort flag set.
        wizard.uploadFromIterator(files, folderId, start, end);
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
        // The integer the task reports is passed through GDriveSync.toErrorResId before it is
        // shown as the message.
        builder.setMessage(GDriveSync.toErrorResId(resId));
        Function1 callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.retry((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void retry(DialogInterface it) {
            // Retry passes the iterator returned by files.setPeeked(file) for the current file.
            // Skip passes files unchanged, so that call is the only difference between the two.
            wizard.uploadFromIterator(files.setPeeked(file), folderId, start, end);
          }
        });
        builder.setPositiveButton(R.string.retry, callback);
        callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.abort((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void abort(DialogInterface it) {
            // Abort ends the whole chain with false and takes no further files from the iterator.
            end.invoke(false);
          }
        });
        builder.setNegativeButton(R.string.abort, callback);
        callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.skip((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void skip(DialogInterface it) {
            wizard.uploadFromIterator(files, folderId, start, end);
          }
        });
        builder.setNeutralButton(R.string.skip, callback);
        // Nothing advances the chain after an error until one of the three buttons runs its
        // callback.
        builder.create().show();
      }
    }));
  }

  private final RestoreWizard wizard;
  private final FileObject file;
  /**
   * start receives each FileObject as its upload begins. end receives a single Boolean when the
   * chain stops.
   */
  private final Function1 start;
  private final ScanActivity.PeekingIterator files;
  private final String folderId;
  private final Function1 end;
}
