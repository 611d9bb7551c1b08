/*
 * Sets a wizard step's text to the app-data scan message and empties the list view it was given.
 */
package fennevio.apps.undelete.ui

import android.widget.ListView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder

internal class AppDataStepClear(private val listView: ListView) : Function1<WizardStepBuilder, Unit> {
    override operator fun invoke(receiver: WizardStepBuilder) {
        with(receiver) {
            textResId = R.string.wizardAppDataScanText
            // A null adapter shows no rows.
            listView.adapter = null
        }
    }
}
