/*
 * Edits two filters in a preference dialog, a checkbox and a lower size limit, and keeps them in
 * step with Preferences.instance: onViewCreated loads the stored values into the widgets, and
 * onPreferenceChange writes each edit back at once. The checkbox is stored inverted through
 * setFeatureEnabled. The size text is parsed into bytes with an optional k, m or g suffix, clamped
 * at zero and stored with setLastRunTime, and updateSizeSummary shows the result in the field's
 * summary.
 */
package fennevio.apps.undelete.ui.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.Preference
import android.view.View
import fennevio.apps.undelete.R
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.Preferences
import fennevio.apps.undelete.util.Utils.formatFileSize
import tiny.lib.kt.extensions.LogKt
import tiny.lib.dialogs.AppContext
import tiny.lib.misc.annotation.ModuleInfo
import tiny.lib.misc.app.ExPreferenceDialogFragment

@ModuleInfo(name = "R.xml.filters_preferences")
public class FiltersFragment : ExPreferenceDialogFragment() {

    val prefHideNotDeletedFiles: CheckBoxPreference by AppContext.instance.bindPreference(null, true, false)
    val prefSizeFilterLowerLimit: EditTextPreference by AppContext.instance.bindPreference(null, true, false)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Style 0 is DialogFragment.STYLE_NORMAL. The theme has to be set here in onCreate, before
        // onCreateDialog builds the dialog.
        setStyle(0, R.style.Theme_Undelete_Dialog_Light)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val lowerLimitKey = prefSizeFilterLowerLimit.getKey()
        val hideNotDeletedFilesKey = prefHideNotDeletedFiles.getKey()

        // Checked means the feature is off. onPreferenceChange applies the same negation, so a
        // round trip leaves the stored flag unchanged.
        prefHideNotDeletedFiles.setChecked(!Preferences.instance.isFeatureEnabled())
        // The field is filled with the plain stored byte count, not a suffixed form, so reopening
        // after entering 2k shows 2048.
        prefSizeFilterLowerLimit.setText(Preferences.instance.getLastRunTime().toString())
        updateSizeSummary(Preferences.instance.getLastRunTime())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(R.string.filters)
        return dialog
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        // The filters are applied once, when the dialog closes, so changed filters take effect
        // without a refresh after every edit.
        FileSystemScanner.inst.applySortComparator()
    }

    /**
     * Returns true to accept changes to the two handled preferences; any other preference is
     * passed to the base class.
     */
    override fun onPreferenceChange(pref: Preference?, newValue: Any?): Boolean {
        when (pref) {
            prefHideNotDeletedFiles -> {
                Preferences.instance.setFeatureEnabled(!(newValue as Boolean))
            }

            prefSizeFilterLowerLimit -> {
                val raw = newValue as? String

                val lastRunTime: Long =
                        if (raw != null) {
                            // keep digits and k/m/g only, collapsing repeated unit letters into one
                            val cleared = raw.lowercase().replace("[^0-9kmg]".toRegex(), "").replace("([kmg]{1})+".toRegex(), "$1")
                            AppContext.instance.threads.submitUi {
                                prefSizeFilterLowerLimit.setText(cleared)
                            }

                            if (cleared.isNotEmpty()) {
                                LogKt.logInfo(logTag, "raw: $newValue, cleared: $cleared, last: ${cleared.last()}, digit: ${cleared.last().isDigit()}", null)
                                // Only the last character picks the multiplier, and all the digits
                                // are joined. For example, 12 KB becomes 12k and 12288. 1.5g
                                // becomes 15g and 15 times 2^30, because the decimal point is
                                // dropped. 5k3 ends in a digit and gives 53.
                                when (cleared.last()) {
                                    'g'  -> StringParseKt.parseLongOrDefault(cleared.replace("[^0-9]".toRegex(), ""), 0L) * 1024L * 1024L * 1024L
                                    'm'  -> StringParseKt.parseLongOrDefault(cleared.replace("[^0-9]".toRegex(), ""), 0L) * 1024L * 1024L
                                    'k'  -> StringParseKt.parseLongOrDefault(cleared.replace("[^0-9]".toRegex(), ""), 0L) * 1024L
                                    else -> StringParseKt.parseLongOrDefault(cleared.replace("[^0-9]".toRegex(), ""), 0L)
                                }
                            } else {
                                0
                            }
                        } else {
                            0L
                        }

                // A product that wraps to a negative value on overflow is stored as 0, which the
                // summary shows as no limit.
                val sizeLimit = if (lastRunTime >= 0) lastRunTime else 0L
                updateSizeSummary(sizeLimit)
                Preferences.instance.setLastRunTime(sizeLimit)
            }

            else -> return super.onPreferenceChange(pref, newValue)
        }

        return true
    }

    /**
     * A limit of 0 or below is shown as the none string. A positive limit is formatted as a file
     * size after the fixed summary text.
     */
    public fun updateSizeSummary(lastRunTime: Long) {
        val summary = getString(R.string.size_filter_low_limit_summary)

        if (lastRunTime > 0)
            prefSizeFilterLowerLimit.setSummary(summary + "\n\n" + getString(R.string.current_size_limit, formatFileSize(activity, null, lastRunTime, false)))
        else
            prefSizeFilterLowerLimit.setSummary(summary + "\n\n" + getString(R.string.current_size_limit, getString(R.string.none)))
    }

    override fun onPreferenceClick(pref: Preference?): Boolean {
        return super.onPreferenceClick(pref)
    }

    public companion object {
        var logTag: String = "FiltersFragment"
            private set
    }
}
