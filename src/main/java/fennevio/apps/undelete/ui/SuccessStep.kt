package fennevio.apps.undelete.ui

import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

/**
 * After root succeeds, the step is tied to the scan-type page, so going forward lands there.
 */
internal object SuccessStep : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        receiver.apply {
            // This page index must be set before the step text so the success message belongs to
            // the scan-type page.
            pageIndex = WizardActivity.STEP_SCAN_TYPE
            setStepText {
                titleResId = R.string.wizardSuccessTitle
                textResId = R.string.wizardRootSuccessText
            }
        }
    }
}
