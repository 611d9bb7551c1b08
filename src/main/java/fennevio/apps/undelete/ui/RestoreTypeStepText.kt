/*
 * Sets a wizard step's title and body text to the restore-type strings; buttons and navigation are
 * left unchanged.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object RestoreTypeStepText : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        with(receiver) {
            titleResId = R.string.wizardTitleRestoreType
            textResId = R.string.wizardRestoreType
        }
    }
}
