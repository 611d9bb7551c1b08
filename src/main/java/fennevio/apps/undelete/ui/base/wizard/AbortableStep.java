/*
 * Describes a wizard step whose restore run can be aborted, with a helper that asks the user
 * before leaving such a step. The helper works through the step's abort flag and abortable state.
 * A confirmed abort sets the flag and retitles the restore progress panel. A second confirmation,
 * made once the flag is already set, also removes that panel from the progress layout and clears
 * the abortable state, so the next check lets the step go.
 */
package fennevio.apps.undelete.ui.base.wizard;

import android.content.DialogInterface;
import android.support.v7.view.ActionMode;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.ProgressPanel;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs;

public interface AbortableStep {

   /**
    * True while leaving the step must first be confirmed by the user.
    */
   boolean isAbortable();

   void setAbortable(boolean abortable);

   ProgressPanel getRestoreProgress();

   GrowingLayout getProgress();

   ActionMode getActionMode();

   AtomicBoolean getAbortFlag();

    final class Helper {
        // Asks for confirmation while a restore runs; returns true when the step may be left right away
        public static boolean confirmAbort(final AbortableStep step) {
            boolean result;
            // An abortable step always gets false here, even if the user goes on to confirm,
            // because show() returns before the dialog is answered.
            if (step.isAbortable()) {
                AppContext.instance.getStore();
                Dialogs.AlertDialogBuilder builder = new Dialogs.AlertDialogBuilder();
                builder.setTitle(R.string.confirmAbort);
                builder.setMessage(R.string.abortRestore);
                final class AbortAction extends Lambda<Unit> implements Function1<DialogInterface, Unit> {
                    public final Unit invoke(DialogInterface dialog) {
                        // This branch runs only on a repeat confirmation, when an earlier one has
                        // already set the flag.
                        if (step.getAbortFlag().get()) {
                            step.setAbortable(false);
                            step.getProgress().removeView(step.getRestoreProgress().getView());
                        }
                        step.getRestoreProgress().setTitleResource(R.string.message_aborting);
                        step.getAbortFlag().set(true);
                        return Unit.INSTANCE;
                    }

                    AbortAction() {
                        super(1);
                    }
                }
                builder.setPositiveButton(R.string.abort, new AbortAction());
                builder.setNegativeText(R.string.no);
                builder.create().show();
                result = false;
            } else {
                result = true;
            }
            return result;
        }
    }



}
