/*
 * End callback used by uploadListWithProgress. It removes the wizard's own restore progress view,
 * shows a long toast naming the path only when the Boolean is true, and always sets abortable to
 * false, all on the UI thread.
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

import tiny.lib.dialogs.AppContext;

final class RestoreDoneCallback extends Lambda implements Function1 {
  RestoreDoneCallback(RestoreWizard wizard, String name) {
    super(1);
    this.wizard = wizard;
    this.name = name;
  }

  @Override
  public Object invoke(Object value) {
    this.onRestoreDone((boolean)((Boolean)value).booleanValue());
    return Unit.INSTANCE;
  }

  public final void onRestoreDone(final boolean success) {
    AppContext.instance.getThreads();
    if(Intrinsics.areEqual(Thread.currentThread(), InstanceFactory.getUiThread())) {
      // This removes the view of wizard.getRestoreProgress(), not a panel passed in. That matches
      // startFolderUpload, which added the same view.
      this.wizard.getProgress().removeView(this.wizard.getRestoreProgress().getView());
      if(success) {
        Object[] args = new Object[1];
        args[0] = this.name;
        Toast.makeText((Context)AppContext.instance, (CharSequence)AppContext.instance.getString(R.string.toast_text_restore_success_multiple_no_click, args), 1).show();
      }

      this.wizard.setAbortable(false);
    } else {
      // The same steps are posted when called off the UI thread, in the same order: remove the
      // view, show the toast, clear abortable.
      InstanceFactory.post((Runnable)(new Runnable() {
        public final void run() {
          RestoreDoneCallback.this.wizard.getProgress().removeView(RestoreDoneCallback.this.wizard.getRestoreProgress().getView());
          if(success) {
            Object[] args = new Object[1];
            args[0] = RestoreDoneCallback.this.name;
            Toast.makeText((Context)AppContext.instance, (CharSequence)AppContext.instance.getString(R.string.toast_text_restore_success_multiple_no_click, args), 1).show();
          }

          RestoreDoneCallback.this.wizard.setAbortable(false);
        }
      }));
    }
  }

  private final RestoreWizard wizard;
  private final String name;
}
