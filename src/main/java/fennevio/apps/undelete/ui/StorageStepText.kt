/*
 * Fills a wizard step with the storage title, the storage enumeration text, and a help button for
 * the storage help title and body.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object StorageStepText : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        with(receiver) {
            titleResId = R.string.wizardStorageTitle
            textResId = R.string.wizardStorageEnumText
            setHelpButton(R.string.helpStorageScreenTitle, R.string.helpStorageScreen)
        }
    }
}
