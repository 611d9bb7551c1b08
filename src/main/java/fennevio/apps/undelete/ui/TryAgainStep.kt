/*
 * Relabels a wizard step's next button with the try-again string; nothing else about the step
 * changes.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object TryAgainStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            nextTextResId = R.string.tryAgain
        }
    }
}
