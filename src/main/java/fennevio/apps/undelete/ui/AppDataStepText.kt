/*
 * Gives a wizard step the app-data list title and the same scan text that AppDataStepClear sets,
 * without touching any list.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object AppDataStepText : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            titleResId = R.string.wizardAppDataListTitle
            textResId = R.string.wizardAppDataScanText
        }
    }
}
