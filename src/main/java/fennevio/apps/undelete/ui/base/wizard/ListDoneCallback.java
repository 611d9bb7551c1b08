/*
 * End callback used by uploadListToDriveFolder. It receives true when the chain ran out of files
 * with no abort, and false otherwise. On true it shows a long toast naming the folder path. In
 * every case it removes the given progress panel's view from the wizard and sets abortable to
 * false, on the UI thread.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import tiny.lib.misc.InstanceFactory;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.ProgressPanel;

import tiny.lib.dialogs.AppContext;

final class ListDoneCallback extends Lambda implements Function1 {
  ListDoneCallback(RestoreWizard wizard, String name, ProgressPanel progress) {
    super(1);
    this.wizard = wizard;
    this.name = name;
    this.progress = progress;
  }

  @Override
  public Object invoke(Object value) {
    // A null Boolean would throw on unboxing. The chain always passes Boolean.valueOf results.
    this.onListDone((boolean)((Boolean)value).booleanValue());
    return Unit.INSTANCE;
  }

  public final void onListDone(final boolean success) {
    AppContext.instance.getThreads();
    if(Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {
      if(success) {
        Object[] args = new Object[1];
        args[0] = this.name;
        // Duration 1 is Toast.LENGTH_LONG. The message gets the folder path as its single
        // argument.
        Toast.makeText((Context)AppContext.instance, (CharSequence)AppContext.instance.getString(R.string.toast_text_restore_success_multiple_no_click, args), 1).show();
      }

      // Cleanup runs for success and failure alike, so the panel disappears after an abort too.
      this.wizard.getProgress().removeView(this.progress.getView());
      this.wizard.setAbortable(false);
    } else {
      // Off the UI thread, the toast and view changes are posted. success is captured as a final
      // parameter for the runnable.
      InstanceFactory.post((Runnable)(new Runnable() {
        public final void run() {
          if(success) {
            Object[] args = new Object[1];
            args[0] = ListDoneCallback.this.name;
            Toast.makeText((Context)AppContext.instance, (CharSequence)AppContext.instance.getString(R.string.toast_text_restore_success_multiple_no_click, args), 1).show();
          }

          ListDoneCallback.this.wizard.getProgress().removeView(ListDoneCallback.this.progress.getView());
          ListDoneCallback.this.wizard.setAbortable(false);
        }
      }));
    }
  }

  private final RestoreWizard wizard;
  private final String name;
  private final ProgressPanel progress;
}
