/*
 * Configures the root-failed page for when root is denied: on prepare it sets the failure title
 * and the no-root-allowed text, and on show it labels next as try again.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object RootFailedStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            viewsCreated = true
            // Same page index as NoRootStep; the two differ only in body text.
            pageIndex = WizardActivity.STEP_ROOT_FAILED
            setOnPrepare {
                titleResId = R.string.wizardFailedTitle
                textResId = R.string.wizardRootFailedNoRootAllowedText
            }

            setOnShow {
                nextTextResId = R.string.tryAgain
            }
        }
    }
}
