/*
 * Builds alert, input, single-choice and progress dialogs, using the activity last registered
 * through setCurrentActivity as their context; that activity is held weakly, so the factory
 * methods can be handed null once it is collected or if none was set. BaseAlertDialog wraps
 * AlertDialog by taking the platform's cancel, dismiss and show listener slots for itself. It
 * passes each event on to the caller's listener at most once per show cycle, and it builds its
 * content view lazily on the first show. setupInputDialog puts an EditText layout into an existing
 * dialog. When that dialog is shown, it replaces the handlers of all three buttons, so an
 * InputDialogCallback can validate the entered text and keep the dialog open on failure.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.ResourceIds;
import tiny.lib.misc.embedded.StringUtils;

public class DialogHelper {

    /**
     * Receives the text and the button constant; it runs only after validation passes, or on every
     * press when no callback is given.
     */
    public static interface InputDialogListener {

        public void onInput(DialogInterface dialog, int which, String text);

    }

    /**
     * validate decides whether a button press closes the dialog; editText and dialog are filled in
     * by setupInputDialog's button handlers right before validate is called, so showError and
     * showErrorRes work from inside validate or after it, and before the first press these fields
     * are still null.
     */
    public static abstract class InputDialogCallback {

        EditText editText;
        AlertDialog dialog;

        /**
         * Returning true lets the listener run and dismisses the dialog; returning false keeps it
         * open and clears the field if clearEditTextOnError was set.
         */
        protected abstract boolean validate(DialogInterface dialog, int which, String text);

        public void showError(CharSequence error) {
            editText.setError(error);
            editText.requestFocus();
        }

        /**
         * The string is resolved through the dialog's own context, so it follows that context's
         * resources.
         */
        public void showErrorRes(int resId) {
            showError(dialog.getContext().getString(resId));
        }

    }

    /**
     * A weak reference, so a registered activity can still be garbage collected; after that
     * getCurrentActivity returns null.
     */
    protected static Reference<Activity> currentActivity;
    protected static Context appContext = InstanceFactory.getContext();
    private static HashMap<DialogInterface, View> viewsByDialog = new HashMap<DialogInterface, View>();

    /**
     * Each call replaces the previous registration; passing null makes getCurrentActivity return
     * null.
     */
    public static void setCurrentActivity(Activity a) {
        currentActivity = new WeakReference<Activity>(a);
    }

    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public static class BaseAlertDialog extends AlertDialog implements DialogInterface.OnCancelListener,
            DialogInterface.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

        /**
         * Looked up by name through ResourceIds when the class initializes; it is used as the
         * dialog theme only below API 11.
         */
        public static int alertThemeId = ResourceIds.getResourceId("com.android.internal.R.style.Theme_Dialog_Alert");
        /**
         * Both themes are set in the static block below; a constructor picks themeWithTitle when
         * titleBar is true and themeWithoutTitle otherwise.
         */
        public static int themeWithTitle;
        public static int themeWithoutTitle;

        static {
            // Picks themes by API level: 14 and up uses the device-default dark and light themes,
            // 11 to 13 uses the Holo dark and light themes, and anything lower uses alertThemeId
            // for both.
            if (Build.VERSION.SDK_INT >= 14) {
                themeWithTitle = THEME_DEVICE_DEFAULT_DARK;
                themeWithoutTitle = THEME_DEVICE_DEFAULT_LIGHT;
            }
            else
            if (Build.VERSION.SDK_INT >= 11) {
                themeWithTitle = THEME_HOLO_DARK;
                themeWithoutTitle = THEME_HOLO_LIGHT;
            }
            else {
                 // api level less than 11: no dialog themes
                 themeWithTitle = themeWithoutTitle = 0;
                 // fall back to the internal alert theme
                 try {
                      themeWithTitle = themeWithoutTitle = alertThemeId;
                 } catch (Exception e) {
                      TinyLog.errorWithThrowable("Can't resolve android internal ids", e);
                 };
            }

        }

        /**
         * Each flag guards one forwarded callback, so a listener fires once per cycle; onShow
         * clears dismissed and cancelled, and onDismiss and onCancel clear shown, which lets the
         * next show forward again.
         */
        private boolean dismissed, cancelled, shown;

        /**
         * These hold the caller's listeners, because the platform listener slots are taken by this
         * dialog itself in initListeners.
         */
        private OnCancelListener cancelListener;
        private OnDismissListener dismissListener;
        private OnShowListener showListener;

        private View contentView;

        /**
         * The given context is replaced only when it is not an activity and no current activity is
         * registered; for example, an application context with nothing registered becomes
         * ActivityStack's top live activity, which can itself be null, while an activity context
         * always passes through unchanged.
         */
        private static Context resolveContext(Context c) {
            return (!(c instanceof Activity) && DialogHelper.getCurrentActivity() == null) ? ActivityStack.getTopActivity() : c;
        }

        public BaseAlertDialog(Context realContext) {
            this(realContext, true);
        }

        public BaseAlertDialog(Context context, boolean titleBar) {
            // The context is resolved twice, once for the superclass and once for initListeners,
            // so the owner activity is set whenever the resolved context is an activity.
            super(resolveContext(context), titleBar ? themeWithTitle : themeWithoutTitle);
            initListeners(resolveContext(context));
        }

        /**
         * Stores the listener instead of installing it, because installing it would push this
         * dialog out of the platform slot and bypass the once-per-cycle bookkeeping.
         */
        @Override
        public void setOnCancelListener(OnCancelListener listener) {
            cancelListener = listener;
        }

        @Override
        public void setOnDismissListener(OnDismissListener listener) {
            dismissListener = listener;
        }

        @Override
        public void setOnShowListener(OnShowListener listener) {
            showListener = listener;
        }

        /**
         * Goes through super to reach the platform setters, since this class's own overrides only
         * store listeners.
         */
        private void initListeners(Context context) {
            super.setOnCancelListener(this);
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            if (context instanceof Activity) {
                setOwnerActivity((Activity) context);
            }
        }

        /**
         * Hook that runs once, after any content view is set and before the first super.show.
         */
        protected void onBeforeShow() {};

        /**
         * Subclasses return a view to install; null leaves the dialog's view as it is.
         */
        protected View createContentView(Context context) {
            return null;
        }

        @Override
        public void show() {
            // viewInitialized makes the view build and onBeforeShow run only on the first show;
            // later calls go straight to super.show.
            if (!viewInitialized) {
                viewInitialized = true;
                View contentView = createContentView(getContext());
                if (contentView != null) {
                    setView(contentView);
                }
                onBeforeShow();
            }
            super.show();
        }

        /**
         * Both setView overloads record the view in contentView before passing it on.
         */
        @Override
        public void setView(View view) {
            contentView = view;
            super.setView(view);
        }

        @Override
        public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight,
                int viewSpacingBottom) {
            contentView = view;
            super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
        }

        /**
         * Registers this dialog as the button's click listener, so presses reach onClick, which
         * does nothing here unless a subclass overrides it.
         */
        public void setButtonLabel(int which, CharSequence text) {
            setButton(which, text, this);
        }

        private boolean viewInitialized;

        @Override
        public void onClick(DialogInterface dialog, int which) {

        }

        @Override
        public void onShow(DialogInterface dialog) {
            // For example, show, dismiss, show: the dismiss resets shown, so the second onShow is
            // forwarded again, while a repeated onShow with no dismiss in between is dropped.
            if (!shown) {
                shown = true;
                dismissed = false; cancelled = false;
                if (showListener != null) showListener.onShow(dialog);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!dismissed) {
                dismissed = true;
                shown = false;
                if (dismissListener != null) dismissListener.onDismiss(dialog);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // A cancel on an Android dialog is followed by a dismiss, so both the cancel listener
            // and the dismiss listener are notified, once each.
            if (!cancelled) {
                cancelled = true;
                shown = false;
                if (cancelListener != null) cancelListener.onCancel(dialog);
            }
        }

    }

    /**
     * Labels map by position: the first is positive, the second negative and the third neutral,
     * and any label past the third is ignored; all buttons share clickListener, which tells them
     * apart by its which argument, so ("OK", "Cancel") yields only positive and negative buttons.
     */
    public static AlertDialog.Builder createDialogBuilder(String title, String message, boolean cancelable,
            DialogInterface.OnClickListener clickListener, String ... labels) {
        AlertDialog.Builder result = new AlertDialog.Builder(getCurrentActivity())
            .setTitle(title).setMessage(message).setCancelable(cancelable);
        if (labels.length > 0) {
            // positive
            result.setPositiveButton(labels[0], clickListener);
        }
        if (labels.length > 1) {
            // negative
            result.setNegativeButton(labels[1], clickListener);
        }
        if (labels.length > 2) {
            // neutral
            result.setNeutralButton(labels[2], clickListener);
        }
        return result;
    }

    /**
     * Builds the dialog through createDialogBuilder and returns it without showing it.
     */
    public static AlertDialog createDialog(String title,
                                           String message,
                                           boolean cancelable,
                                           DialogInterface.OnClickListener clickListener, String ... labels) {
        return createDialogBuilder(title, message, cancelable, clickListener, labels).create();
    }

    /**
     * The EditText comes first in a vertical layout, followed by the optional extra view. The
     * button handlers are installed in onShow because an AlertDialog's buttons exist only once it
     * is shown. If the dialog is a BaseAlertDialog, the show listener set here is stored and
     * forwarded by its onShow.
     */
    public static AlertDialog setupInputDialog(final AlertDialog dialog,
                                        String text,
                                        String hint,
                                        final boolean clearEditTextOnError,
                                        boolean digitsOnly,
                                        int inputFlags,
                                        boolean showKeyboard,
                                        View view,
                                        final InputDialogCallback callback,
                                        final InputDialogListener listener) {
        final LinearLayout layout = new LinearLayout(dialog.getContext());
        // The padding values are raw pixels, not dp.
        layout.setPadding(7, 7, 7, 7);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText editText = new EditText(dialog.getContext());
        editText.setInputType(inputFlags);
        // Applied after setInputType, so with digitsOnly the DigitsKeyListener decides which keys
        // are accepted.
        if (digitsOnly)
            editText.setKeyListener(DigitsKeyListener.getInstance());
        layout.addView(editText, new LinearLayout.LayoutParams(
                                           LinearLayout.LayoutParams.MATCH_PARENT,
                                           LinearLayout.LayoutParams.WRAP_CONTENT));
        // The extra view keeps its own layout params when it has any; otherwise it is wrapped to
        // its content.
        if (view != null) {
            layout.addView(view,
                view.getLayoutParams() != null ? view.getLayoutParams() :
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                     ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Null or empty text and hint are skipped, so the field keeps its defaults.
        if (!StringUtils.isEmpty(text))
            editText.setText(text);
        if (!StringUtils.isEmpty(hint))
            editText.setHint(hint);
        if (showKeyboard)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setView(layout);
        // Replaces any show listener set on the dialog earlier.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface d) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Overriding the button's click handler stops the automatic dismiss. With a
                // callback, the listener runs and the dialog closes only when validate returns
                // true; otherwise the dialog stays open. Without a callback, the listener runs and
                // the dialog always closes.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            // Assigned before validate so that showError called inside validate
                            // can reach the field and the dialog.
                            callback.editText = editText;
                            callback.dialog = dialog;
                            if (callback.validate(dialog, AlertDialog.BUTTON_POSITIVE,
                                (editText.getText() != null ? editText.getText().toString() : null ))) {
                                if (listener != null)
                                    listener.onInput(dialog, AlertDialog.BUTTON_POSITIVE, editText.getText() != null ?
                                        editText.getText().toString() : null);
                                dialog.dismiss();
                            } else {
                                if (clearEditTextOnError)
                                    editText.getText().clear();
                            }
                        }
                        else {
                            if (listener != null)
                                listener.onInput(dialog, AlertDialog.BUTTON_POSITIVE, editText.getText() != null ?
                                    editText.getText().toString() : null);
                            dialog.dismiss();
                        }
                    }
                });
                // The negative button follows the same rules, so with a callback even a
                // cancel-style button goes through validate.
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.editText = editText;
                            callback.dialog = dialog;
                            if (callback.validate(dialog, AlertDialog.BUTTON_NEGATIVE, (editText.getText() != null ?
                                editText.getText().toString() : null ))) {
                                if (listener != null)
                                    listener.onInput(dialog, AlertDialog.BUTTON_NEGATIVE, editText.getText() != null ?
                                        editText.getText().toString() : null);
                                dialog.dismiss();
                            } else {
                                if (clearEditTextOnError)
                                    editText.getText().clear();
                            }
                        }
                        else {
                            if (listener != null)
                                listener.onInput(dialog, AlertDialog.BUTTON_NEGATIVE, editText.getText() != null ?
                                    editText.getText().toString() : null);
                            dialog.dismiss();
                        }
                    }
                });
                // The neutral button follows the same rules, passing BUTTON_NEUTRAL.
                button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.editText = editText;
                            callback.dialog = dialog;
                            if (callback.validate(dialog, AlertDialog.BUTTON_NEUTRAL, (editText.getText() != null ?
                                editText.getText().toString() : null ))) {
                                if (listener != null)
                                    listener.onInput(dialog, AlertDialog.BUTTON_NEUTRAL, editText.getText() != null ?
                                        editText.getText().toString() : null);
                                dialog.dismiss();
                            } else {
                                if (clearEditTextOnError)
                                    editText.getText().clear();
                            }
                        }
                        else {
                            if (listener != null)
                                listener.onInput(dialog, AlertDialog.BUTTON_NEUTRAL, editText.getText() != null ?
                                    editText.getText().toString() : null);
                            dialog.dismiss();
                        }
                    }
                });
            }
         });
         return dialog;
    }

    /**
     * clickListener handles both item picks and buttons: picking an item passes its index as
     * which, and button presses pass the negative BUTTON_* constants. A null labels array is
     * accepted here and simply adds no buttons.
     */
    public static AlertDialog createSingleChoiceDialog(String title,
                                                       String message,
                                                       CharSequence[] items,
                                                       int checkedItem,
                                                       boolean cancelable,
                                                       DialogInterface.OnClickListener clickListener,
                                                       String ... labels) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getCurrentActivity())
            .setTitle(title)
            .setMessage(message)
            .setSingleChoiceItems(items, checkedItem, clickListener)
            .setCancelable(cancelable);
        if (labels != null) {
            if (labels.length > 0) {
                // positive
                alert.setPositiveButton(labels[0], clickListener);
            }
            if (labels.length > 1) {
                // negative
                alert.setNegativeButton(labels[1], clickListener);
            }
            if (labels.length > 2) {
                // neutral
                alert.setNeutralButton(labels[2], clickListener);
            }
        }
        return alert.create();
    }

    /**
     * Returns the dialog configured but not shown; the caller calls show.
     */
    public static ProgressDialog createProgressDialog(String title,
                                                      String message,
                                                      boolean indeterminate,
                                                      boolean cancelable) {
        ProgressDialog progress = new ProgressDialog(getCurrentActivity());
        progress.setTitle(title);
        progress.setMessage(message);
        progress.setCancelable(cancelable);
        progress.setIndeterminate(indeterminate);
        return progress;
    }

}
