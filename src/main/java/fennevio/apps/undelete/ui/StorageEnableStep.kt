/*
 * Hides the next button and installs a next check that always returns true, so the check never
 * blocks moving on.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object StorageEnableStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            nextVisible = false
            nextChecks = {
                true
            }
        }

    }
}
