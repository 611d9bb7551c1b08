/*
 * Lets a screen run an action that needs the premium purchase. If force is set or the user is
 * already premium, the action runs at once. Otherwise a dialog offers to unlock, and confirming it
 * queues the action and starts the purchase. PendingActionQueue listens for the purchase state
 * event and runs the queued actions when Preferences reports premium. The short forms go through
 * showPurchasePrompt$default, which fills in defaults from a bit mask and calls the full form.
 */
package fennevio.apps.undelete.ui.base;

import android.content.DialogInterface;

import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.Preferences;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.embedded.EventBus;

public interface UnlockPrompt {

    default void showUnlockPrompt ( boolean force,  int titleResId,  int messageResId,  int positiveYesButtonResId,  int negativeNoButtonResId,  Function0<Unit> consumerAction ) {
        UnlockPromptHelper.showPurchasePrompt( this, force, titleResId, messageResId, positiveYesButtonResId, negativeNoButtonResId, consumerAction );
    }

    // The forms with defaults that the Kotlin callers use.
    default void showUnlockPrompt ( boolean force, Function0<Unit> consumerAction ) {
        // Mask 30 sets bits 2, 4, 8 and 16, so the title, message and both button texts take their
        // defaults, while force and the action are passed through.
        UnlockPromptHelper.showPurchasePrompt$default( this, force, 0, 0, 0, 0, consumerAction, 30, null );
    }

    default void showUnlockPrompt ( ) {
        // Mask 63 sets all six bits, so every argument takes its default: no force, the stock
        // texts and the no-op action.
        UnlockPromptHelper.showPurchasePrompt$default( this, false, 0, 0, 0, 0, null, 63, null );
    }

    // Keeps actions that wait for a purchase and runs them once the purchase state changes.
    final class PendingActionQueue implements EventBus.EventListener {

        /**
         * Static and shared by every caller; since it is a HashSet, the same function object
         * queued twice runs once.
         */
        private static  HashSet<Function0<Unit>> pendingActions;

        public static  PendingActionQueue INSTANCE;

        public final HashSet<Function0<Unit>> getPendingActions ( ) {
            return pendingActions;
        }

        @Override
        public void onEvent ( String event, Object... data ) {
            Intrinsics.checkParameterIsNotNull( event, "event" );
            Intrinsics.checkParameterIsNotNull( data, "data" );
            // Only the purchase state event runs the queue, and only once the features are
            // unlocked; other events are ignored.
            if ( Intrinsics.areEqual( (Object) event, (Object) Preferences.instance.getPurchaseStateAction() ) ) {
                // Each action runs inside its own try block, so one that throws is logged and the
                // rest still run.
                if ( Preferences.instance.isPremium() ) for ( Function0<Unit> action : pendingActions ) {
                    try {
                        action.invoke();
                    } catch ( Exception exception ) {
                        TinyLog.warnWithThrowable( "safeCall", (Throwable) exception, new Object[0] );
                    }
                }

                // The queue is emptied even when the event arrives without premium, so those
                // actions are dropped and never run.
                pendingActions.clear();
            }

        }

        private PendingActionQueue ( ) {
            // INSTANCE is assigned before registering, and the listener subscribes only to the
            // purchase state event.
            INSTANCE = this;
            EventBus.getInstance().register( (EventBus.EventListener) this, true, Preferences.instance.getPurchaseStateAction() );
            pendingActions = new HashSet<>();
        }

        static {
            // Class initialization creates the single queue, which stores itself in INSTANCE.
            new PendingActionQueue();
        }
    }

    final class UnlockPromptHelper {

        public static void showPurchasePrompt ( UnlockPrompt prompt, boolean force, int titleResId, int messageResId, int positiveYesButtonResId, int negativeNoButtonResId, final Function0<Unit> consumerAction ) {
            // Throws on a null action, even when no prompt would be shown.
            Intrinsics.checkParameterIsNotNull( consumerAction, "onPurchased" );
            if ( !force && !Preferences.instance.isPremium() ) {
                AppContext.instance.getStore();
                Dialogs.AlertDialogBuilder builder = new Dialogs.AlertDialogBuilder();
                builder.setTitle( titleResId );
                builder.setMessage( messageResId );
                // Runs when the positive button is pressed: it queues the action before starting
                // the purchase, so the purchase state event finds the action waiting.
                final class DismissHandler extends Lambda<Unit> implements Function1<DialogInterface, Unit> {
                    public final void onDismiss ( DialogInterface it ) {
                        UnlockPrompt.PendingActionQueue.INSTANCE.getPendingActions().add( consumerAction );
                        Preferences.instance.purchaseProduct( R.string.managedItemFull );
                    }

                    @Override
                    public Unit invoke ( DialogInterface dialog ) {
                        this.onDismiss( dialog );
                        return Unit.INSTANCE;
                    }

                    DismissHandler ( ) {
                        super( 1 );
                    }
                }

                builder.setPositiveButton( positiveYesButtonResId, new DismissHandler() );
                // The negative button only closes the dialog; nothing is queued and the action
                // never runs.
                builder.setNegativeText( negativeNoButtonResId );
                builder.create().show();
            } else {
                consumerAction.invoke();
            }

        }

        // Bits of mask mark the arguments that take their default values.
        public static void showPurchasePrompt$default ( UnlockPrompt prompt, boolean force, int titleResId, int messageResId, int positiveYesButtonResId, int negativeNoButtonResId, Function0<Unit> consumerAction, int mask, Object marker ) {
            // Each set bit replaces the argument passed at that position with its default; bit 1
            // stands for force, and so on up to bit 32 for the action.
            if ( ( mask & 1 ) != 0 ) {
                force = false;
            }

            if ( ( mask & 2 ) != 0 ) {
                titleResId = R.string.title_unlock_features;
            }

            if ( ( mask & 4 ) != 0 ) {
                messageResId = R.string.message_unlock_features;
            }

            if ( ( mask & 8 ) != 0 ) {
                positiveYesButtonResId = R.string.unlock;
            }

            if ( ( mask & 16 ) != 0 ) {
                negativeNoButtonResId = android.R.string.cancel;
            }

            if ( ( mask & 32 ) != 0 ) {
                consumerAction = (Function0<Unit>) NoOpAction.INSTANCE;
            }

            prompt.showUnlockPrompt( force, titleResId, messageResId, positiveYesButtonResId, negativeNoButtonResId, consumerAction );
        }
    }
}
