/*
 * Click listener that moves the wizard straight to the done page, whichever view was clicked.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal class ScanTypeClick(private val builder: WizardStepBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.goToPage(WizardActivity.STEP_DONE)
    }
}
