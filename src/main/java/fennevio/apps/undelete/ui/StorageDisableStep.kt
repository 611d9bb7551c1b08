/*
 * Hides the next button of a wizard step but leaves both next and back enabled.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object StorageDisableStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        with(receiver) {
            nextVisible = false
            nextEnabled = true
            backEnabled = true
        }
    }
}
