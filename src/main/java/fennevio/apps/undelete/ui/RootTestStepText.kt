/*
 * Gives a wizard step the root test title and text; it sets no callbacks, page index or button
 * state.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object RootTestStepText : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            titleResId = R.string.wizardRootTestTitle
            textResId = R.string.wizardRootTestText
        }
    }
}
