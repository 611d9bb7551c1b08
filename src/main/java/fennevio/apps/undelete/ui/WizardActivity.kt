/*
 * Builds the start-up wizard as a fixed sequence of pages added in onCreate. Their addStep order
 * is the index that the STEP_ constants name and that goToPage uses. Slow page work runs on the
 * cached background pool, and each result is applied back on the UI thread. Choices made along the
 * way are kept in volume, deepScan and the file-type list's checked rows, and the last page reads
 * them to start ScanActivity.
 */
package fennevio.apps.undelete.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.sqlite.messaging.AppDataApplication
import fennevio.apps.undelete.storage.sqlite.messaging.KnownApps
import fennevio.apps.undelete.storage.svc.StorageServiceConnector
import fennevio.apps.undelete.ui.base.wizard.Wizard
import fennevio.apps.undelete.ui.base.wizard.Wizard.WizardStepBuilder
import fennevio.apps.undelete.util.AppStorage
import fennevio.apps.undelete.util.FileSystemScanner
import tiny.lib.dialogs.AppContext
import tiny.lib.misc.annotation.ActivityLayout
import tiny.lib.misc.app.FragmentHostActivity
import tiny.lib.misc.app.ViewBindingsKt
import java.io.File

/**
 * The launcher: a wizard that tests root, asks what to recover and, for files, which volume, scan
 * type and file types, then starts ScanActivity; for app data it opens AppDataRestoreActivity.
 */
@ActivityLayout(layout = "R.layout.wizard_activity")
class WizardActivity : FragmentHostActivity() {

    companion object {
        // addStep positions, in the order the steps are added in onCreate
        const val STEP_WELCOME = 0
        const val STEP_ROOT_TEST = 1
        const val STEP_ROOT_FAILED = 2
        const val STEP_RESTORE_TYPE = 3
        const val STEP_DEVICE_LIST = 4
        const val STEP_SCAN_TYPE = 5
        const val STEP_FILE_TYPES = 6
        const val STEP_DONE = 7
        const val STEP_APPDATA_LIST = 8
    }

    /** A row of the file-type list: a category header, or one type. */
    class FileTypeItem(val fileType: FileType, val isHeader: Boolean) {
        /**
         * The category of the row's type. For a header, this is the category of the first type in
         * its group.
         */
        val category: Int
            get() = fileType.category
    }

    /**
     * Each view is looked up once per row view, on first use. No locking is needed because
     * adapters call getView on the UI thread only.
     */
    private class RowHolder(view: View) {
        val icon: ImageView by lazy(LazyThreadSafetyMode.NONE, IconFinder(view))
        val title: TextView by lazy(LazyThreadSafetyMode.NONE, TitleFinder(view))
        val subTitle: TextView by lazy(LazyThreadSafetyMode.NONE, SubTitleFinder(view))
    }

    private val wizard: Wizard by ViewBindingsKt.bindView(this, null)

    /**
     * Set when a volume row is tapped; read on the last page, which starts nothing while it is
     * null.
     */
    var volume: StorageVolume? = null
    /**
     * Set by the scan-type buttons. Only a deep scan passes chosen file types on.
     */
    var deepScan = false
    val fileTypeItems = ArrayList<FileTypeItem>()
    /**
     * Kept so that chosenFileTypes can read the checked rows later. It stays null until the
     * file-type page has been prepared.
     */
    private var fileTypeList: ListView? = null

    /**
     * Shared by the volume and app lists, which both use the same row layout. A recycled row keeps
     * its RowHolder in the view's tag, so its views are found once.
     */
    private fun <T> rowAdapter(items: List<T>, bind: (RowHolder, T) -> Unit) =
        object : ArrayAdapter<T>(this, R.layout.wizard_device_list_item, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.wizard_device_list_item, parent, false)
                val holder = v.tag as? RowHolder ?: RowHolder(v).also { v.tag = it }
                bind(holder, getItem(position)!!)
                return v
            }
        }

    /**
     * The wizard_list layout used by the device, file-type and app-data pages holds this list.
     */
    private fun WizardStepBuilder.listView(): ListView = customView.findViewById<View>(R.id.wizardList) as ListView

    /**
     * Starts the storage service (root through su) off the UI thread, then applies the outcome to
     * the page: SuccessStep leads on, NoRootStep / RootFailedStep lead to the root-failed page.
     */
    private fun testRoot(step: WizardStepBuilder) {
        // Both buttons stay off while the test runs, so the page cannot be left mid-test. They
        // come back on at the end of the UI-thread block.
        step.nextEnabled = false
        step.backEnabled = false
        step.showProgress()
        AppContext.instance.threads.cached.execute {
            // Any exception from starting the service counts as failure. The presence of su then
            // decides which failure outcome is applied.
            val outcome: (WizardStepBuilder) -> Unit = try {
                StorageServiceConnector.getInstance().getService()
                SuccessStep
            } catch (e: Exception) {
                if (suExists()) RootFailedStep else NoRootStep
            }
            runOnUiThread {
                // a success puts back the Next label that an earlier failure's "try again" replaced
                if (outcome === SuccessStep) step.setOnShow { nextTextResId = R.string.wizardNext }
                outcome(step)
                // the page is on screen: its new text and buttons show now
                step.getOnPrepare().invoke(step)
                step.getOnShow().invoke(step)
                // Ends the progress shown at the start of the test.
                step.isIndeterminateProgress = false
                step.nextEnabled = true
                step.backEnabled = true
            }
        }
    }

    /**
     * Looks in each PATH directory for an executable named su. A missing PATH is taken as empty.
     */
    private fun suExists() = (System.getenv("PATH") ?: "").split(':').any { File(it, "su").canExecute() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // STEP_WELCOME
        wizard.addStep(WelcomeStep)

        // STEP_ROOT_TEST
        wizard.addStep {
            setOnPrepare(RootTestStepText)
            // The test restarts each time the page is entered, and the root-failed page repeats
            // the same call.
            setOnEnter { testRoot(this) }
        }

        // STEP_ROOT_FAILED: the page that retries; while root fails, Next ("try again") comes back here
        wizard.addStep {
            noHistory()
            setOnPrepare(RootTestStepText)
            setOnShow(TryAgainStep)
            setOnEnter { testRoot(this) }
        }

        // STEP_RESTORE_TYPE
        wizard.addStep {
            setCustomViewResId(R.layout.wizard_restore_type)
            setOnPrepare {
                RestoreTypeStepText(this)
                customView.findViewById<Button>(R.id.restoreOptionA)!!.setOnClickListener(RestoreOptionAClick(this))
                customView.findViewById<Button>(R.id.restoreOptionB)!!.setOnClickListener(RestoreOptionBClick(this))
            }
            // Next is hidden, leaving the two option buttons as the way forward.
            setOnShow { nextVisible = false }
        }

        // STEP_DEVICE_LIST
        wizard.addStep {
            setCustomViewResId(R.layout.wizard_list)
            setOnPrepare(StorageStepText)
            setOnShow(StorageEnableStep)
            setOnEnter {
                val list = listView()
                showProgress()
                AppContext.instance.threads.cached.execute {
                    val volumes = try {
                        // The list is fetched off the UI thread. Any failure becomes null and
                        // shows the error text. The sorted list is both shown and indexed by the
                        // click position, so a tapped row maps to the same volume.
                        FileSystemScanner.inst.usableVolumes.sortedWith(StorageVolumeComparator())
                    } catch (e: Exception) {
                        null
                    }
                    runOnUiThread {
                        isIndeterminateProgress = false
                        StorageDisableStep(this)
                        if (volumes == null) {
                            val error = SpannableString(getString(R.string.wizardStorageEnumError))
                            // The span covers the whole message. LinkMovementMethod, set just
                            // below, is what passes taps in a TextView on to clickable spans.
                            error.setSpan(ErrorClickSpan(), 0, error.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            text = error
                            (textView.currentView as TextView).movementMethod = LinkMovementMethod.getInstance()
                            // Clears any list left from an earlier visit when enumeration now
                            // fails.
                            list.adapter = null
                        } else {
                            textResId = R.string.wizardStorageListText
                            list.adapter = rowAdapter(volumes) { h, v ->
                                h.title.text = v.path
                                h.subTitle.text = "${v.label} (${v.fileSystem})"
                            }
                            list.setOnItemClickListener { _, _, position, _ ->
                                volume = volumes[position]
                                // The volume is stored before moving on, so later pages can see
                                // it.
                                wizard.goNext()
                            }
                        }
                    }
                }
            }
        }

        // STEP_SCAN_TYPE
        wizard.addStep {
            setCustomViewResId(R.layout.wizard_scan_type)
            setOnPrepare {
                ScanTypeStepText(this)
                val fast = ScanTypeClick(this)
                customView.findViewById<Button>(R.id.scanTypeFast)!!.setOnClickListener {
                    deepScan = false
                    // deepScan is reset first, because an earlier deep choice may have left it
                    // true.
                    fast.onClick(it)
                }
                customView.findViewById<Button>(R.id.scanTypeDeep)!!.setOnClickListener {
                    deepScan = true
                    // A deep scan goes to the file-type page, whose index comes right before the
                    // last page.
                    goToPage(STEP_FILE_TYPES)
                }
            }
            setOnShow { nextVisible = false }
        }

        // STEP_FILE_TYPES
        wizard.addStep {
            setCustomViewResId(R.layout.wizard_list)
            setOnPrepare {
                FileTypesStepText(this)
                val list = listView()
                fileTypeList = list
                // groupBy keeps the categories in order of first appearance. Each group gets a
                // header row made from its first type, followed by one row per type.
                FileType.values().filter { it.visibleInChooser }.groupBy { it.category }.forEach { (_, types) ->
                    fileTypeItems.add(FileTypeItem(types[0], true))
                    types.forEach { fileTypeItems.add(FileTypeItem(it, false)) }
                }
                // A tap toggles a row's checked state, including header rows.
                list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                list.adapter = object : ArrayAdapter<FileTypeItem>(this@WizardActivity, R.layout.wizard_file_type_item, fileTypeItems) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val v = convertView ?: LayoutInflater.from(context).inflate(R.layout.wizard_file_type_item, parent, false)
                        val item = getItem(position)!!
                        val title = v.findViewById<TextView>(R.id.title)!!
                        title.text = if (item.isHeader) getString(FileType.FileCategoryTabs.getTabTitleResId(item.category)) else item.fileType.chooserName
                        // Background 0 clears the header colour from a recycled view that now
                        // shows a type row.
                        v.setBackgroundResource(if (item.isHeader) R.color.wizard_header_background else 0)
                        return v
                    }
                }
                list.setOnItemClickListener { _, _, position, _ ->
                    val item = fileTypeItems[position]
                    if (item.isHeader) {
                        // A header never stays checked. A tap on it checks each row that
                        // FileTypeFilter accepts and unchecks none, so a second tap leaves the
                        // rows as they are.
                        list.setItemChecked(position, false)
                        val filter = FileTypeFilter(item)
                        fileTypeItems.forEachIndexed { i, it -> if (filter(it)) list.setItemChecked(i, true) }
                    }
                }
            }
        }

        // STEP_DONE
        wizard.addStep {
            setOnPrepare {
                titleResId = R.string.wizardDoneTitle
                textResId = R.string.wizardDoneText
            }
            setOnShow { nextTextResId = R.string.wizardFinish }
            setCanGoNext {
                val v = volume
                if (v != null) {
                    // The types are read here on the UI thread, since they come from the
                    // ListView's checked state. A fast scan passes null.
                    val types = if (deepScan) chosenFileTypes() else null
                    // Next stays off while the background step runs, so a second tap cannot start
                    // another scan. It is turned back on just before the activity starts.
                    nextEnabled = false
                    AppContext.instance.threads.cached.execute {
                        try {
                            StartScanStep()
                        } catch (e: RemoteException) {
                            // the scan screen reports a service that is not up
                        }
                        runOnUiThread {
                            nextEnabled = true
                            // Reached even when the background step threw RemoteException, so the
                            // scan screen still opens.
                            startActivity(ScanActivity.newIntent(v, deepScan, types))
                        }
                    }
                }
                // The block returns false in every case. With no volume set, the tap does nothing.
                false
            }
        }

        // STEP_APPDATA_LIST
        wizard.addStep {
            setCustomViewResId(R.layout.wizard_list)
            setOnPrepare(AppDataStepText)
            setOnShow {
                AppDataStepClear(listView())(this)
                nextVisible = false
            }
            setOnEnter {
                val list = listView()
                showProgress()
                AppContext.instance.threads.cached.execute {
                    // Each app is paired with its loadIfValid result, worked out off the UI
                    // thread. The result is later sent as the resolved flag.
                    val apps = KnownApps.INSTANCE.apps.map { it to it.loadIfValid(this@WizardActivity) }
                    runOnUiThread {
                        isIndeterminateProgress = false
                        textResId = R.string.wizardAppDataListText
                        // The resolved flag plays no part in how the row is drawn.
                        list.adapter = rowAdapter(apps) { h, (app, _) ->
                            h.icon.setImageDrawable(app.icon)
                            h.title.text = app.label
                            h.subTitle.text = app.description
                        }
                        list.setOnItemClickListener { _, _, position, _ ->
                            val (app, resolved) = apps[position]
                            startActivity(appDataIntent(this@WizardActivity, app, resolved))
                        }
                    }
                }
            }
        }

        // Leaving the wizard at its end closes the activity.
        wizard.exitClosure2 = { finish() }
        wizard.goToPage(STEP_WELCOME)
    }

    /** The checked types, or every type that the list shows when none is checked (a scan for every type). */
    fun chosenFileTypes(): List<FileType> {
        val checked = fileTypeList?.checkedItemPositions
        // checkedItemPositions is null before the file-type page is prepared, and a missing entry
        // is unchecked, so both cases count as not chosen. Header rows are left out even if
        // checked.
        val types = fileTypeItems.filterIndexed { i, it -> !it.isHeader && checked?.get(i) == true }.map { it.fileType }
        // For rows [H, A, B, H, C] with A and C checked, the result is [A, C]. With nothing
        // checked, it is [A, B, C].
        return types.ifEmpty { fileTypeItems.filter { !it.isHeader }.map { it.fileType } }
    }

    /**
     * A null app label leaves the name extra null.
     */
    private fun appDataIntent(ctx: Context, app: AppDataApplication, resolved: Boolean): Intent =
        Intent(ctx, AppDataRestoreActivity::class.java)
            .putExtra(AppStorage.INSTANCE.appTypeKey, app.type)
            .putExtra(AppStorage.INSTANCE.appResolvedKey, resolved)
            .putExtra(AppStorage.INSTANCE.appNameKey, app.label?.toString())
            .putExtra(AppStorage.INSTANCE.appPackageInfoKey, app.packageInfo)

    override fun onBackPressed() {
        // With no wizard pages to go back to, the default back action runs.
        if (wizard.isPageStackEmpty) super.onBackPressed() else wizard.goBack()
    }
}
