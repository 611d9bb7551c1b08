/*
 * Click listener that sends the wizard to the app-data list page, the counterpart of
 * RestoreOptionBClick's device list.
 */
package fennevio.apps.undelete.ui

import android.view.View
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal class RestoreOptionAClick(private val builder: WizardStepBuilder) : View.OnClickListener {
    override fun onClick(v: View?) {
        builder.goToPage(WizardActivity.STEP_APPDATA_LIST)
    }
}
