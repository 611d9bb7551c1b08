/*
 * Runs a paged, step-by-step flow inside a RelativeLayout whose back and next buttons move between
 * steps. Steps are WizardStepBuilder objects created by addStep, and each step's index in steps is
 * its page number. goNext and goBack check the current step's guards, then call goToPage. goToPage
 * sets the button labels, keeps the history in pageStack, inflates a step's views on its first
 * visit and passes its title and content to two SlidePresenters. Everything shares pos, which is
 * -1 until the first page is shown. Step properties push their changes to the wizard's buttons and
 * progress bar through runOnUi.
 */
package fennevio.apps.undelete.ui.base.wizard

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import fennevio.apps.undelete.R
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import tiny.lib.dialogs.AppContext
import tiny.lib.dialogs.Dialogs
import tiny.lib.kt.extensions.LogKt.logInfoFor
import tiny.lib.kt.extensions.TaskKt.runOnUi
import tiny.lib.log.TinyLog
import tiny.lib.misc.layout.LayoutBuilder
import java.util.Stack
import kotlin.properties.Delegates

/**
 * Must be inflated from a layout that has children with the ids wizardBackButton,
 * wizardNextButton, wizardProgress, titlePresenter and contentPresenter. These views are found on
 * first use.
 */
class Wizard(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Holds one page's closures, flags and views. The setters take receiver lambdas, and the
     * wizard invokes them with the step as both receiver and argument.
     */
    class WizardStepBuilder() {

        /**
         * goToPage checks this before showing the page, and false skips the page in the direction
         * of travel. On a step's first visit it runs before wizard is assigned, so reading wizard
         * inside it then throws.
         */
        var nextChecks: (WizardStepBuilder) -> Boolean = { true }
        private var onPrepare: (WizardStepBuilder) -> Unit = {}
        private var onEnter: (WizardStepBuilder) -> Unit = {}
        private var onShow: (WizardStepBuilder) -> Unit = {}
        private var onInit: (WizardStepBuilder) -> Unit = {}
        private var canGoBack: (WizardStepBuilder) -> Boolean = { true }
        private var canGoNext: (WizardStepBuilder) -> Boolean = { true }
        private var customViewFactory: (WizardStepBuilder) -> View? = { null }
        /**
         * Target page for goNext from this step. -1 means the next index.
         */
        var pageIndex: Int = -1

        /**
         * goToPage assigns this each time the step is shown. Until then, setPages, goToPage, reset
         * and the button properties throw when they read it.
         */
        var wizard: Wizard by Delegates.notNull()

        /**
         * goToPage sets this after the first inflation, so views are built and onPrepare runs only
         * once per step.
         */
        var viewsCreated: Boolean = false

        /**
         * goNext passes this when it leaves the step, so a true value keeps the step off pageStack
         * and Back then skips over it.
         */
        var noHistory: Boolean = false
            private set

        fun getOnPrepare() = onPrepare

        fun setOnPrepare(closure: WizardStepBuilder.() -> Unit) {
            onPrepare = closure
        }

        fun getOnEnter() = onEnter

        /**
         * Returns the closure as well, so the caller can keep it and invoke it again.
         */
        fun setOnEnter(closure: WizardStepBuilder.() -> Unit): (WizardStepBuilder) -> Unit {
            onEnter = closure
            return closure
        }

        fun getOnShow() = onShow

        fun setOnShow(closure: WizardStepBuilder.() -> Unit) {
            onShow = closure
        }

        fun getOnInit() = onInit

        fun setOnInit(closure: WizardStepBuilder.() -> Unit) {
            onInit = closure
        }

        fun getCanGoBack() = canGoBack

        fun setCanGoBack(closure: WizardStepBuilder.() -> Boolean) {
            canGoBack = closure
        }

        fun getCanGoNext() = canGoNext

        fun setCanGoNext(closure: WizardStepBuilder.() -> Boolean) {
            canGoNext = closure
        }

        public fun getCustomViewFactory() = customViewFactory

        fun setCustomViewResId(resId: Int) {
            // Inflates with attachToRoot false because goToPage adds the returned view to
            // customView itself.
            customViewFactory = { LayoutInflater.from(it.customView.context!!).inflate(resId, it.customView, false) }
        }

        fun noHistory(nh: Boolean = true) {
            noHistory = nh
        }

        var titleView: ViewGroup by Delegates.notNull()

        var contentView: ViewGroup by Delegates.notNull()

        /**
         * These lookups need contentView or titleView, which goToPage sets on the step's first
         * visit. Reading them earlier throws.
         */
        val textView: TextSwitcher by lazy(LazyThreadSafetyMode.NONE) {
            contentView.findViewById<View>(R.id.wizardPageText)!! as TextSwitcher
        }

        val customView: ViewGroup by lazy(LazyThreadSafetyMode.NONE) {
            contentView.findViewById<View>(R.id.wizardPageCustomView)!! as ViewGroup
        }

        val titleTextView: TextSwitcher by lazy(LazyThreadSafetyMode.NONE) {
            titleView.findViewById<View>(R.id.wizardPageTitle) as TextSwitcher
        }

        val helpTextView: TextView by lazy(LazyThreadSafetyMode.NONE) {
            titleView.findViewById<View>(R.id.wizardHelpButton) as TextView
        }

        fun hideText() = textView.setVisibility(View.GONE)

        /**
         * Calls onEnter directly, outside any page transition.
         */
        fun runInit() = onEnter(this)

        fun showText() = textView.setVisibility(View.VISIBLE)

        fun showProgress() {
            isIndeterminateProgress = true
        }

        /**
         * Chains next targets through the listed pages. For example, setPages(2, 5, 7) sets step
         * 2's pageIndex to 5 and step 5's to 7, and leaves step 7 unchanged. An empty call throws
         * on pages[0].
         */
        fun setPages(vararg pages: Int) {
            var b = wizard.steps[pages[0]]
            for (i in 1..pages.size - 1) {
                b.pageIndex = pages[i]
                b = wizard.steps[pages[i]]
            }
        }

        var title: CharSequence = ""
            set(text) {
                // The field changes at once, and the view is updated later through runOnUi.
                field = text
                runOnUi(AppContext.instance) { titleTextView.setText(text) }
            }

        /**
         * Shows the help view and makes a click open a cancellable alert with the given title and
         * message string resources.
         */
        fun setHelpButton(title: Int, desc: Int) {
            helpTextView.setVisibility(View.VISIBLE)
            helpTextView.setOnClickListener {
                Dialogs.AlertDialogBuilder().also {
                    it.setCancelable(true)
                    it.setTitle(title)
                    it.setMessage(desc)
                    it.setPositiveText(R.string.close)
                }.create().apply {
                    setCanceledOnTouchOutside(true)
                    show()
                }
            }
        }

        var titleResId: Int = 0
            set(resId) {
                field = resId
                runOnUi(AppContext.instance) { titleTextView.setText(wizard.context!!.getString(resId)) }
            }

        var text: CharSequence = ""
            set(text) {
                field = text
                runOnUi(AppContext.instance) { textView.setText(text) }
            }

        var textResId: Int = 0
            set(resId) {
                field = resId
                runOnUi(AppContext.instance) { textView.setText(wizard.context!!.getString(resId)) }
            }

        /**
         * Defaults to this step's noHistory, so a jump made from a step marked noHistory also
         * keeps it out of the history.
         */
        fun goToPage(page: Int, noHistory: Boolean = this.noHistory) {
            runOnUi(AppContext.instance) { wizard.goToPage(page, noHistory) }
        }

        fun setAnimations(inRes: Int, outRes: Int) {
            // Applies only to the body TextSwitcher, not the title.
            textView.setInAnimation(wizard.context!!, inRes)
            textView.setOutAnimation(wizard.context!!, outRes)
        }

        var nextEnabled: Boolean = true
            set(on) {
                field = on
                runOnUi(AppContext.instance) { wizard.nextButton.setEnabled(on) }
            }

        var backEnabled: Boolean = true
            set(on) {
                field = on
                runOnUi(AppContext.instance) { wizard.backButton.setEnabled(on) }
            }

        var nextTextResId: Int = 0
            set(resId) {
                field = resId
                runOnUi(AppContext.instance) { wizard.nextButton.setText(wizard.context!!.getString(resId)) }
            }

        var backTextResId: Int = 0
            set(resId) {
                field = resId
                runOnUi(AppContext.instance) { wizard.backButton.setText(wizard.context!!.getString(resId)) }
            }

        var nextVisible: Boolean = true
            set(on) {
                field = on
                runOnUi(AppContext.instance) { wizard.nextButton.setVisibility(if (on) View.VISIBLE else View.INVISIBLE) }
            }

        var isIndeterminateProgress: Boolean = false
            set(on) {
                field = on
                runOnUi(AppContext.instance) { wizard.progressBar.setIndeterminate(on) }
            }

        fun reset() {
            runOnUi(AppContext.instance) { wizard.reset() }
        }
    }

    /**
     * exitClosure runs when Back has no history left or a page below 0 is requested. finishClosure
     * runs for a page past the last one.
     */
    var exitClosure: () -> Unit = { }
    var finishClosure: () -> Unit = { }
    val steps = mutableListOf<WizardStepBuilder>()

    val backButton: Button by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.wizardBackButton) as Button
    }

    val nextButton: Button by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.wizardNextButton) as Button
    }

    val progressBar: SmoothProgressBar
        get() = findViewById<View>(R.id.wizardProgress)!! as SmoothProgressBar

    val titlePresenter: SlidePresenter by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.titlePresenter) as SlidePresenter
    }

    val contentPresenter: SlidePresenter by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<View>(R.id.contentPresenter) as SlidePresenter
    }

    val layoutInflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(context!!)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The buttons only trigger navigation. Their labels, enabled state and visibility are set
        // by goToPage and the step properties.
        backButton.setOnClickListener { goBack() }
        nextButton.setOnClickListener { goNext() }
    }

    fun addStep(init: Wizard.WizardStepBuilder.() -> Unit): Wizard.WizardStepBuilder {
        // init runs before the step is added and before its wizard is assigned, so it can only set
        // closures and flags.
        val s = Wizard.WizardStepBuilder()
        s.init()
        steps.add(s)
        return s
    }

    /**
     * Reads and writes exitClosure under another name.
     */
    var exitClosure2: () -> Unit
        get() = exitClosure
        set(exit) {
            exitClosure = exit
        }

    fun goNext() {
        // Ignored while a presenter is animating or Next is disabled. With pos at -1 this opens
        // page 0 without checking any step.
        if (nextButton.isEnabled && !titlePresenter.isAnimating() && !contentPresenter.isAnimating()) {
            if (pos < 0) {
                goToPage(pos + 1)
            } else {
                steps[pos].let {
                    if (it.getCanGoNext().invoke(it)) {
                        val page = it.pageIndex
                        // A pageIndex of 0 or more overrides the default move to pos + 1.
                        if (page >= 0)
                            goToPage(page, it.noHistory)
                        else
                            goToPage(pos + 1, it.noHistory)
                    }
                }
            }
        }
    }

    /**
     * Index of the visible step. It is -1 before the first page.
     */
    var pos = -1

    fun goToPage(page: Int) = goToPage(page, false)

    fun goBack() {
        // Back returns to the last page in the history, or calls exitClosure when the history is
        // empty. The current step's canGoBack is consulted only when a step is visible.
        if (backButton.isEnabled) {
            if (!titlePresenter.isAnimating() && !contentPresenter.isAnimating()) {
                if (pos >= 0) {
                    steps[pos].let {
                        if (it.getCanGoBack().invoke(it)) {
                            if (!pageStack.isEmpty())
                                // Passes noHistory true so that returning to a page does not push
                                // the page being left.
                                goToPage(pageStack.pop()!!, true)
                            else
                                exitClosure()
                        }
                    }
                } else {
                    if (!pageStack.isEmpty())
                        goToPage(pageStack.pop()!!, true)
                    else
                        exitClosure()
                }
            }
        }
    }

    /**
     * Pages to return to with Back, pushed by goToPage and popped by goBack.
     */
    val pageStack = Stack<Int>()

    val isPageStackEmpty: Boolean
        get() = pageStack.isEmpty()

    /**
     * Clears the history, so the next Back calls exitClosure. Only the Back label is changed.
     */
    fun reset() {
        pageStack.clear()
        backButton.setText(R.string.wizardExit)
    }

    fun goToPage(page: Int, noHistory: Boolean = false) {
        // Returns early while either presenter is animating, so the request is dropped, not
        // queued.
        if (TinyLog.debugEnabled) logInfoFor(this, "going to page $page, noHistory: $noHistory", null)

        if (titlePresenter.isAnimating() || contentPresenter.isAnimating())
            return

        // With four steps, page 0 shows Exit and Next, pages 1 and 2 show Back and Next, and page
        // 3 shows Back and Finish.
        if (page >= 1 && page <= steps.size - 2) {
            backButton.setText(R.string.wizardBack)
            nextButton.setText(R.string.wizardNext)
        } else if (page == 0) {
            backButton.setText(R.string.wizardExit)
            nextButton.setText(R.string.wizardNext)
        } else if (page == steps.size - 1) {
            backButton.setText(R.string.wizardBack)
            nextButton.setText(R.string.wizardFinish)
        } else {
            // A page before the first step exits the wizard, one past the last step finishes it.
            if (page < 0) {
                exitClosure()
                return
            } else if (page >= steps.size) {
                finishClosure()
                return
            } else if (page == pos) {
                return
            }
        }

        val b = steps[page]

        // A backward skip moves pos down one and calls goBack, which pops the next history entry.
        // For example, from page 3 with history [0,1,2] and step 2 skipped, goBack pops 2, then
        // this path pops 1 and shows page 1, leaving [0].
        if (!b.nextChecks.invoke(b)) {
            if (page < pos) {
                pos--
                goBack()
            } else {
                val from = pos
                // Forward skip from page 1 with history [0] and step 2 skipped: pos becomes 2 and
                // goNext uses step 2's guards to reach page 3, which pushes 2. The history is then
                // cut back to [0] and 1 is pushed, so Back from 3 returns to 1.
                val depth = pageStack.size
                pos++
                goNext()
                // History keeps the page the move started from, not the skipped one.
                if (pos != from + 1) {
                    while (pageStack.size > depth) pageStack.pop()
                    if (from >= 0 && !noHistory) pageStack.push(from)
                }
            }
            return
        }

        // Remember the current page unless history is skipped
        if (pos >= 0 && !noHistory) {
            pageStack.push(pos)
            if (TinyLog.debugEnabled) logInfoFor(this, "Writing page $pos to stack", null)
        }

        progressBar.setIndeterminate(false)
        // Clears any progress state left by the previous step.
        progressBar.setProgress(0)

        // Buttons are re-enabled and made visible on every page, so a step must set nextEnabled or
        // nextVisible again in onShow or onEnter.
        backButton.isEnabled = true
        nextButton.isEnabled = true
        backButton.visibility = View.VISIBLE
        nextButton.visibility = View.VISIBLE

        // This is captured before pos is overwritten, so the previous step's onInit can run once
        // the content animation completes.
        val prevStep = if (pos >= 0) steps[pos] else null

        b.wizard = this

        // Views are inflated once per step and reused on later visits. onPrepare runs here, once,
        // right after inflation.
        if (!b.viewsCreated) {
            b.titleView = layoutInflater.inflate(R.layout.wizard_title, titlePresenter, false)!! as ViewGroup
            b.contentView = layoutInflater.inflate(R.layout.wizard_content, contentPresenter, false)!! as ViewGroup
            val v = b.getCustomViewFactory().invoke(b)
            if (v != null) {
                b.customView.addView(v)
            }

            b.getOnPrepare().invoke(b)
            b.viewsCreated = true
        }

        titlePresenter.resetAnimations()
        contentPresenter.resetAnimations()

        // Undoes hideText from an earlier visit before onShow runs.
        b.textView.setVisibility(View.VISIBLE)

        // Runs on every visit, after the views exist and before either transition starts.
        b.getOnShow().invoke(b)

        titlePresenter.showView(b.titleView,
                {},
                page > pos,
                LayoutBuilder.frame(LayoutBuilder.FILL_PARENT, LayoutBuilder.WRAP_CONTENT).params)

        // onEnter of the new step runs after the content transition ends, followed by onInit of
        // the step that was left. On the very first page prevStep is null and only onEnter runs.
        contentPresenter.showView(b.contentView, { b.getOnEnter().invoke(b); prevStep?.getOnInit()?.invoke(prevStep) }, page < pos, null)
        // pos is updated only after both showView calls, so each call compares page with the step
        // being left.
        pos = page
    }
}
