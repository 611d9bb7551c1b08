/*
 * Click listener that jumps the wizard to the device list page, the other restore choice beside
 * the app-data list.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal class RestoreOptionBClick(private val builder: WizardStepBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.goToPage(WizardActivity.STEP_DEVICE_LIST)
    }
}
