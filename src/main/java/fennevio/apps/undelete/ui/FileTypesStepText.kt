/*
 * Fills a wizard step with the file-types-to-scan title and text, and adds a help button that uses
 * the file-types help title and body strings.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object FileTypesStepText : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.titleResId = R.string.wizardTitleFileTypesToScan
        receiver.textResId = R.string.wizardFileTypesToScan
        receiver.setHelpButton(R.string.helpFileTypesScreenTitle, R.string.helpFileTypesScreen)
    }
}
