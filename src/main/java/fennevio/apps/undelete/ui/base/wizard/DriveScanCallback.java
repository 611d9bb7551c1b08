/*
 * Configures, for one file, the task that FileUploadHelper.upload passes back during the
 * uploadNextInFolder chain. The task gets a content stream and a size, both read from the captured
 * FileObject, and the start callback runs for the file at once. Continuation comes from the task's
 * completion callback, which calls RestoreWizard.iterateFiles with the same iterator, path and
 * callbacks. On error, a retry/abort/skip dialog leads back into iterateFiles or ends the chain.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.ui.ScanActivity;
import fennevio.apps.undelete.util.DriveFileTask;

import tiny.lib.dialogs.Dialogs;
import tiny.lib.sync.GDriveSync;

import tiny.lib.dialogs.AppContext;

final class DriveScanCallback extends Lambda implements Function1 {
  DriveScanCallback(RestoreWizard wizard, FileObject file, Function1 start, ScanActivity.PeekingIterator files, String folderId, Function1 end) {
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
    // The cast assumes the upload helper hands over a DriveFileTask; any other type throws
    // ClassCastException.
    this.onDriveFileSetup((DriveFileTask)value);
    return Unit.INSTANCE;
  }

  public final void onDriveFileSetup(DriveFileTask task) {
    Intrinsics.checkParameterIsNotNull(task, "$receiver");
    task.setStreamProvider((Function0)(new Function0() {
      public Object invoke() {
        return this.getStream();
      }

      public final FileContent getStream() {
        return file.createStream(file.getDevice());
      }
    }));
    // The size is supplied lazily. It is read from file.getSize each time the task asks, not fixed
    // when the task is set up.
    task.setSize((Function0)(new Function0() {
      public Object invoke() {
        return this.getSize();
      }

      public final long getSize() {
        return file.getSize();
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
    task.setOnError((Function1)(new Function1() {
      public Object invoke(Object value) {
        handleError(((Number)value).intValue());
        return Unit.INSTANCE;
      }

      public final void handleError(int resId) {
        AppContext.instance.getStore();
        Dialogs.AlertDialogBuilder builder = new Dialogs.AlertDialogBuilder();
        builder.setTitle(R.string.error);
        // The error code is turned into a message resource through GDriveSync.toErrorResId.
        builder.setMessage(GDriveSync.toErrorResId(resId));
        Function1 callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.retry((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void retry(DialogInterface it) {
            // Retry hands iterateFiles the iterator returned by files.setPeeked(file). Skip and
            // completion pass files unchanged.
            wizard.iterateFiles(files.setPeeked(file), folderId, start, end);
          }
        });
        builder.setPositiveButton(R.string.retry, callback);
        callback = (Function1)(new Function1() {
          public Object invoke(Object value) {
            this.abort((DialogInterface)value);
            return Unit.INSTANCE;
          }

          public final void abort(DialogInterface it) {
            // Abort reports false to end and does not call iterateFiles, so no later file is
            // started.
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
            // Skip leaves this file behind and continues with whatever the iterator yields next.
            wizard.iterateFiles(files, folderId, start, end);
          }
        });
        builder.setNeutralButton(R.string.skip, callback);
        builder.create().show();
      }
    }));
    task.setOnComplete((Function0)(new Function0() {
      public Object invoke() {
        finish();
        return Unit.INSTANCE;
      }

      public final void finish() {
        // A successful upload is the normal way the chain advances. Each completion starts at most
        // one further upload.
        wizard.iterateFiles(files, folderId, start, end);
      }
    }));
  }

  private final RestoreWizard wizard;
  private final FileObject file;
  private final Function1 start;
  private final ScanActivity.PeekingIterator files;
  private final String folderId;
  private final Function1 end;
}
