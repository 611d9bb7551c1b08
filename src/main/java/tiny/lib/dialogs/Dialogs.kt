/*
 * Builds Android alert, single-choice, text-input and progress dialogs from resource ids, button
 * closures and lifecycle listeners, handing construction to DialogHelper. Each builder keeps its
 * settings in mutable fields and reads them only when the dialog is built, so setters must run
 * before create or createDialog. Button clicks go first to a per-button closure stored in a
 * SparseArray keyed by the DialogInterface.BUTTON_* ids, then to a general listener. The async
 * progress builder runs a ready listener on a cached executor and posts the dialog's show after a
 * delay. When the work ends, it cancels that pending show and posts a dismiss; ProgressUpdater
 * carries dialog updates onto the UI looper.
 */
package tiny.lib.dialogs

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import java.util.concurrent.ExecutorService
import tiny.lib.dialogs.ThreadPools.DispatchHandler
import tiny.lib.dialogs.ThreadPools.DispatchHandler.Dispatcher
import tiny.lib.misc.InstanceFactory
import tiny.lib.misc.app.DialogHelper
import tiny.lib.misc.context.AppContext
import tiny.lib.misc.layout.LayoutBuilder

object Dialogs {
    /**
     * Subclasses can't touch the private fields, so they read them through the resolved* getters
     * inside buildDialog.
     */
    abstract class BaseDialogBuilder {
        private var title: String? = null
        private var message: String? = null
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var neutralText: String? = null
        private var cancelable = true

        /**
         * These ids are the keys of the subclasses' SparseArrays and match the which value Android
         * passes to click listeners.
         */
        val positiveButton = DialogInterface.BUTTON_POSITIVE
        val negativeButton = DialogInterface.BUTTON_NEGATIVE
        val neutralButton = DialogInterface.BUTTON_NEUTRAL

        private var dismissListener: ((DialogInterface) -> Unit)? = null
        private var cancelListener: ((DialogInterface) -> Unit)? = null
        private var showListener: ((DialogInterface) -> Unit)? = null

        private var contentInitializer: ((Context) -> View)? = null

        protected val resolvedTitle: String? get() = title

        protected val resolvedMessage: String? get() = message

        protected val resolvedPositiveText: String? get() = positiveText

        protected val resolvedNegativeText: String? get() = negativeText

        protected val resolvedNeutralText: String? get() = neutralText

        protected val isCancelable: Boolean get() = cancelable

        protected val resolvedContentInitializer: ((Context) -> View)? get() = contentInitializer

        fun setTitle(titleId: Int) {
            // A resource id of 0 means no string, so the field is set to null rather than looked
            // up; the other id-based setters follow the same rule.
            title = if (titleId != 0) AppContext.getString(titleId) else null
        }

        fun setMessage(messageId: Int) {
            message = if (messageId != 0) AppContext.getString(messageId) else null
        }

        fun setMessage(message: CharSequence?) {
            // toString flattens a styled CharSequence, so any spans are lost; passing null clears
            // the message.
            this.message = message?.toString()
        }

        fun setPositiveText(positiveTextId: Int) {
            positiveText = if (positiveTextId != 0) AppContext.getString(positiveTextId) else null
        }

        fun setNegativeText(negativeTextId: Int) {
            negativeText = if (negativeTextId != 0) AppContext.getString(negativeTextId) else null
        }

        fun setNeutralText(neutralTextId: Int) {
            neutralText = if (neutralTextId != 0) AppContext.getString(neutralTextId) else null
        }

        fun setCancelable(cancelable: Boolean) {
            this.cancelable = cancelable
        }

        open fun setContent(layoutId: Int, init: (View) -> Unit) {
            // A factory is stored rather than a view, so every build inflates fresh views against
            // the dialog's own context. The layout is wrapped in a vertical LinearLayout with 7
            // pixels of padding on each side, since setPadding takes pixels.
            contentInitializer = { context ->
                val container = LinearLayout(context)
                val view = LayoutInflater.from(context).inflate(layoutId, container, false)
                val padding = 7
                container.setPadding(padding, padding, padding, padding)
                container.orientation = LinearLayout.VERTICAL
                view?.let {
                    // Inflating with attachToRoot false leaves the view detached. It is added here
                    // with its own params, or with fill-width and wrap-height if it has none. init
                    // runs only after the view is attached.
                    container.addView(it, it.layoutParams ?: LayoutBuilder.linear(LayoutBuilder.FILL_PARENT, LayoutBuilder.WRAP_CONTENT).params)
                    init(it)
                }
                container
            }
        }

        protected abstract fun buildDialog(): AlertDialog

        fun create(): AlertDialog {
            // Lifecycle listeners are attached after the subclass builds the dialog. A null
            // DialogInterface is dropped instead of being passed on.
            val dialog = buildDialog()
            dismissListener?.let { listener ->
                dialog.setOnDismissListener { di -> di?.let { listener(it) } }
            }
            cancelListener?.let { listener ->
                dialog.setOnCancelListener { di -> di?.let { listener(it) } }
            }
            showListener?.let { listener ->
                dialog.setOnShowListener { di -> di?.let { listener(it) } }
            }
            return dialog
        }
    }

    open class AlertDialogBuilder : BaseDialogBuilder() {
        private var clickListener: ((DialogInterface, Int) -> Unit)? = null
        /**
         * Per-button closures keyed by button id; putting a second closure for the same button
         * replaces the first.
         */
        protected val buttonListeners = SparseArray<(DialogInterface) -> Unit>()

        protected val resolvedClickListener: ((DialogInterface, Int) -> Unit)? get() = clickListener

        fun setClickListener(closure: (DialogInterface, Int) -> Unit) {
            clickListener = closure
        }

        /**
         * Negative and neutral ids default to 0, so setButtons(okId) sets only the positive text
         * and leaves the others null; one closure then receives every button's which.
         */
        fun setButtons(positiveTextId: Int, negativeTextId: Int = 0, neutralTextId: Int = 0, closure: (DialogInterface, Int) -> Unit) {
            setPositiveText(positiveTextId)
            setNegativeText(negativeTextId)
            setNeutralText(neutralTextId)
            setClickListener(closure)
        }

        fun setPositiveButton(textId: Int, closure: (DialogInterface) -> Unit) {
            setPositiveText(textId)
            buttonListeners.put(positiveButton, closure)
        }

        fun setNegativeButton(textId: Int, closure: (DialogInterface) -> Unit) {
            setNegativeText(textId)
            buttonListeners.put(negativeButton, closure)
        }

        fun setNeutralButton(textId: Int, closure: (DialogInterface) -> Unit) {
            setNeutralText(textId)
            buttonListeners.put(neutralButton, closure)
        }

        /**
         * The elvis fallback works because invoke returns a non-null Unit. If a closure exists for
         * which, the general listener is skipped. For example, with setPositiveButton and
         * setClickListener both set, tapping positive (-1) runs only the positive closure, while
         * tapping negative (-2) reaches the click listener.
         */
        public override fun buildDialog(): AlertDialog =
            DialogHelper.createDialog(
                resolvedTitle,
                resolvedMessage,
                isCancelable,
                { dialog, which ->
                    buttonListeners.get(which)?.invoke(dialog) ?: clickListener?.invoke(dialog, which)
                },
                resolvedPositiveText,
                resolvedNegativeText,
                resolvedNeutralText
            )
    }

    /**
     * Single-choice list dialog; selectedIndex keeps the last tapped item so button closures can
     * read it.
     */
    class ChoiceDialogBuilder : AlertDialogBuilder() {
        private var choiceClickListener: ((DialogInterface, Int) -> Unit)? = null
        /**
         * Index into items that is checked when the dialog opens.
         */
        var defaultSelection: Int = 0

        var selectedIndex: Int = 0
            protected set

        private val items = mutableListOf<CharSequence>()

        /**
         * Items accumulate across calls in the order added, duplicates included; that order gives
         * each item's index.
         */
        fun addItems(itemId: Int, vararg ress: Int) {
            items.add(AppContext.getString(itemId))
            ress.forEach { items.add(AppContext.getString(it)) }
        }

        override fun buildDialog(): AlertDialog {
            // Reset on every build, so a rebuilt dialog starts from defaultSelection instead of
            // the previous choice.
            selectedIndex = defaultSelection
            val title: String? = resolvedTitle
            val message: String? = resolvedMessage
            return DialogHelper.createSingleChoiceDialog(
                title,
                message,
                items.toTypedArray(),
                defaultSelection,
                isCancelable,
                { dialog, which ->
                    if (which >= 0) {
                        // List taps give which >= 0, while the button ids are negative, so only
                        // item taps change the selection.
                        selectedIndex = which
                    }
                    // Example: tapping item 2 sets selectedIndex to 2, finds no button closure at
                    // key 2 and goes to the choice listener. A later positive tap (-1) runs the
                    // positive closure, which can read selectedIndex 2; a button without its own
                    // closure goes to the general listener.
                    buttonListeners.get(which)?.invoke(dialog) ?: (if (which >= 0) choiceClickListener?.invoke(dialog, which) else resolvedClickListener?.invoke(dialog, which))
                },
                resolvedPositiveText,
                resolvedNegativeText,
                resolvedNeutralText
            )
        }
    }

    /**
     * The dialog is built without a click listener, and setupInputDialog then wires up the input,
     * validation and button results.
     */
    class EditTextDialogBuilder : BaseDialogBuilder() {
        private var text: String? = null
        private var hint: String? = null
        private var inputClickListener: ((DialogInterface, Int, String) -> Unit)? = null
        private var inputValidator: ((DialogHelper.InputDialogCallback, Int, String) -> Boolean)? = null
        private var passwordInput: Boolean = false
        private var inputType: Int = InputType.TYPE_CLASS_TEXT

        /**
         * The String argument is the current input, with null replaced by an empty string.
         */
        private val buttonClickListeners = SparseArray<(DialogInterface, String) -> Unit>()
        private val buttonValidators = SparseArray<(DialogHelper.InputDialogCallback, String) -> Boolean>()

        fun setPositiveButton(textId: Int, closure: (DialogInterface, String) -> Unit) {
            setPositiveText(textId)
            buttonClickListeners.put(positiveButton, closure)
        }

        /**
         * The same validator is stored under each listed id; a later call overwrites only the ids
         * it lists.
         */
        fun setValidator(buttons: IntArray, closure: (DialogHelper.InputDialogCallback, String) -> Boolean) {
            buttons.forEach { buttonValidators.put(it, closure) }
        }

        fun setText(text: String?) {
            this.text = text
        }

        override fun buildDialog(): AlertDialog {
            // No click listener is given here because button results arrive through the
            // InputDialogListener below.
            val dialog = DialogHelper.createDialog(
                resolvedTitle,
                resolvedMessage,
                isCancelable,
                null,
                resolvedPositiveText,
                resolvedNegativeText,
                resolvedNeutralText
            )
            // The content view is inflated with the dialog's context; it stays null unless
            // setContent was called.
            val inflated = resolvedContentInitializer?.invoke(dialog.context)
            return DialogHelper.setupInputDialog(
                dialog,
                text,
                hint,
                false,
                false,
                inputType,
                passwordInput,
                inflated,
                object : DialogHelper.InputDialogCallback() {
                    // Precedence is the per-button validator, then the general validator, then
                    // true. For example, a positive-only validator requiring non-empty text
                    // rejects an empty positive tap, while an empty neutral tap still returns
                    // true. this passes the callback object itself to the validator.
                    override fun validate(dialog: DialogInterface?, code: Int, text: String?): Boolean =
                        buttonValidators.get(code)?.invoke(this, text ?: "")
                            ?: inputValidator?.invoke(this, code, text ?: "")
                            ?: true
                },
                object : DialogHelper.InputDialogListener {
                    override fun onInput(dialog: DialogInterface, result: Int, input: String?) {
                        // Uses the same lookup order as buttonClickListeners, with the general
                        // input listener as the fallback.
                        buttonClickListeners.get(result)?.invoke(dialog, input ?: "") ?: inputClickListener?.invoke(dialog, result, input ?: "")
                    }
                }
            )
        }
    }

    /**
     * Kept apart from BaseDialogBuilder; the defaults give a cancelable, indeterminate spinner.
     */
    open class ProgressDialogBuilder {
        private var title: String? = null
        private var message: String? = null

        /**
         * The getter is protected and the setter private, so a subclass can read these listeners
         * in order to chain them.
         */
        protected var dismissListener: ((DialogInterface) -> Unit)? = null
            private set
        protected var cancelListener: ((DialogInterface) -> Unit)? = null
            private set
        private var showListener: ((DialogInterface) -> Unit)? = null

        private var progressStyle: Int = ProgressDialog.STYLE_SPINNER
        private var cancelable = true

        private var indeterminate = true

        fun setTitle(titleId: Int) {
            title = if (titleId != 0) AppContext.getString(titleId) else null
        }

        fun setMessage(messageId: Int) {
            message = if (messageId != 0) AppContext.getString(messageId) else null
        }

        open fun createDialog(): ProgressDialog {
            val dialog = DialogHelper.createProgressDialog(title, message, indeterminate, cancelable)
            // The style is applied after DialogHelper creates the dialog.
            dialog.setProgressStyle(progressStyle)
            dismissListener?.let { listener ->
                dialog.setOnDismissListener { listener(it) }
            }
            cancelListener?.let { listener ->
                dialog.setOnCancelListener { di -> di?.let { listener(it) } }
            }
            showListener?.let { listener ->
                dialog.setOnShowListener { di -> di?.let { listener(it) } }
            }
            return dialog
        }
    }

    class AsyncProgressBuilder : ProgressDialogBuilder() {
        private var time: Long = 0
        private var readyListener: ((ProgressUpdater) -> Unit)? = null

        /**
         * The work submitted below runs on this executor, off the UI thread.
         */
        private val executor: ExecutorService = tiny.lib.dialogs.AppContext.instance.threads.cached
        /**
         * The handler is created lazily on the UI looper, so every dispatcher it makes runs its
         * block on the UI thread.
         */
        val handler: DispatchHandler by lazy {
            tiny.lib.dialogs.AppContext.instance.threads.newHandler(InstanceFactory.getUiLooper())
        }

        fun setReadyListener(closure: (ProgressUpdater) -> Unit) {
            readyListener = closure
        }

        fun createDialog2(): ProgressDialog {
            val dialog = super.createDialog()
            // The dialog only appears after the delay; finishing the work earlier cancels it
            val dispatcher = handler.createDispatcher<Void?>(0) {
                dialog.show()
            }
            // null fills the Void? argument; the show runs once time milliseconds have passed.
            dispatcher.postDelayed(null, time)
            val updater = ProgressUpdater(dialog, handler)
            // These replace the listeners set in super.createDialog. The handlers mark the updater
            // dismissed and then call the stored listeners themselves, so those listeners still
            // run.
            dialog.setOnCancelListener { dialog ->
                updater.setDismissed(true)
                cancelListener?.invoke(dialog)
            }
            dialog.setOnDismissListener { dialog ->
                updater.setDismissed(true)
                dismissListener?.invoke(dialog)
            }
            // The finally block runs whether or not the ready listener throws. submit keeps any
            // exception inside the returned Future, and that Future is discarded here.
            executor.submit(Runnable {
                try {
                    readyListener?.invoke(updater)
                } finally {
                    dispatcher.cancel()
                    updater.dismiss()
                }
            })
            return dialog
        }

        /**
         * Given to the ready listener on the worker thread. Each dispatcher is created on first
         * use and routes its dialog call through the UI-looper handler.
         */
        class ProgressUpdater(val dialog: ProgressDialog, val handler: DispatchHandler) {
            @Volatile
            private var dismissed = false

            private val progressDispatcher: Dispatcher<Int> by lazy {
                handler.createDispatcher { dialog.setProgress(it) }
            }
            private val maxDispatcher: Dispatcher<Int> by lazy {
                handler.createDispatcher { dialog.setMax(it) }
            }
            private val messageDispatcher: Dispatcher<CharSequence> by lazy {
                handler.createDispatcher { dialog.setMessage(it) }
            }
            private val titleDispatcher: Dispatcher<CharSequence> by lazy {
                handler.createDispatcher { dialog.setTitle(it) }
            }
            val dismissDispatcher: Dispatcher<Void?> by lazy {
                handler.createDispatcher { dialog.dismiss() }
            }

            fun setDismissed(dismissed: Boolean) {
                this.dismissed = dismissed
            }

            /**
             * Posting instead of calling dialog.dismiss lets the worker call this; the dismiss
             * itself runs on the handler's looper.
             */
            fun dismiss() {
                val dispatcher = dismissDispatcher
                dispatcher.post(null)
            }
        }
    }

    /**
     * Each create call builds a new dialog and submits the ready listener again.
     */
    class ProgressDialogProvider(private val builder: AsyncProgressBuilder) {
        fun create(): ProgressDialog = builder.createDialog2()
    }
}
