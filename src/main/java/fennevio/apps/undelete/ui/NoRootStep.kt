/*
 * Configures the root-failed page for the no-root-exists case: prepare sets the failure title and
 * text, and show relabels next as try again.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object NoRootStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {

            viewsCreated = true
            // Same page index as RootFailedStep; only the body text differs.
            pageIndex = WizardActivity.STEP_ROOT_FAILED
            setOnPrepare {
                titleResId = R.string.wizardFailedTitle
                textResId = R.string.wizardRootFailedNoRootExistsText
            }

            setOnShow {
                nextTextResId = R.string.tryAgain
            }
        }
    }
}
