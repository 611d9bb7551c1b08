/*
 * Registers a prepare callback that sets the welcome title and text, so they are applied when the
 * page is prepared rather than at build time.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object WelcomeStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.setOnPrepare {
            titleResId = R.string.wizardWelcomeTitle
            textResId = R.string.wizardWelcomeText
        }
    }
}
