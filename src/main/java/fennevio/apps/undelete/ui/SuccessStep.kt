package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

/**
 * After root succeeds, going forward lands on the restore-type page (past the root-failed page):
 * the device list and the scan type come after the choice made there.
 */
internal object SuccessStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            pageIndex = WizardActivity.STEP_RESTORE_TYPE
            setOnPrepare {
                titleResId = R.string.wizardSuccessTitle
                textResId = R.string.wizardRootSuccessText
            }
        }
    }
}
