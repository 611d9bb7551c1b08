/*
 * Sets a wizard step's title and text to the scan-type strings and adds a help button showing the
 * scan-type help title and body.
 */
package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal object ScanTypeStepText : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        with(receiver) {
            titleResId = R.string.wizardTitleScanType
            textResId = R.string.wizardScanType
            setHelpButton(R.string.helpScanTypeScreenTitle, R.string.helpScanTypeScreen)
        }
    }
}
