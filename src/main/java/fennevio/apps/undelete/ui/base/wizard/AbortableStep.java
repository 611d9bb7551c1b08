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

/**
 * A wizard step that runs a restore which can be aborted. Aborting is cooperative: the step sets
 * an abort flag, and the restore is expected to watch for it.
 */
public interface AbortableStep {

   boolean isRestoring();

   void setRestoring(boolean restoring);

   ProgressPanel getProgressPanel();

   GrowingLayout getContainer();

   ActionMode getActionMode();

   AtomicBoolean getAbortRequested();

    final class Helper {
        // Asks for confirmation while a restore runs; returns true when the step may be left right away
        public static boolean confirmAbort(final AbortableStep step) {
            boolean result;
            if (step.isRestoring()) {
                AppContext.INSTANCE.ensureInitialized();
                Dialogs.Builder builder = new Dialogs.Builder();
                builder.title(R.string.confirmAbort);
                builder.message(R.string.abortRestore);
                final class AbortAction extends Lambda implements Function1 {
                    @Override
                    public Object invoke(Object dialog) {
                        invoke((DialogInterface) dialog);
                        return Unit.INSTANCE;
                    }

                    /**
                     * The first confirmation only asks the restore to stop. A second confirmation,
                     * made while the flag is already set, also removes the progress panel and
                     * clears the restoring state without waiting.
                     */
                    public final void invoke(DialogInterface dialog) {
                        if (step.getAbortRequested().get()) {
                            step.setRestoring(false);
                            step.getContainer().removeView(step.getProgressPanel().getView());
                        }
                        step.getProgressPanel().setMessage(R.string.message_aborting);
                        step.getAbortRequested().set(true);
                    }

                    AbortAction() {
                        super(1);
                    }
                }
                builder.positiveButton(R.string.abort, new AbortAction());
                builder.negativeButton(R.string.no);
                builder.create().show();
                result = false;
            } else {
                result = true;
            }
            return result;
        }
    }



}
