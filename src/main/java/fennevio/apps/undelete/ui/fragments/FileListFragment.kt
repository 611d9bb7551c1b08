/*
 * Shows the files of one scan category in a list that loads its items in the background, and lets
 * the user pick several files to save or upload. The adapter is built lazily from the scanner's
 * file list for categoryId and storageVolume, so onViewCreated must set both before it attaches
 * the adapter. An observer on that list refreshes the adapter whenever the list changes. Tapping a
 * row starts an action mode and switches the list to multiple choice, and onDestroyActionMode
 * switches it back. The menu actions collect the checked rows through withCheckedFiles, show an
 * unlock prompt, then pass the files to the ScanActivity host.
 */
package fennevio.apps.undelete.ui.fragments

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.PreviewActivity
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.ui.base.UnlockPrompt
import fennevio.apps.undelete.ui.items.FileObjectLoader
import fennevio.apps.undelete.util.FileSystemScanner
import org.lucasr.smoothie.AsyncListView
import org.lucasr.smoothie.ItemManager
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard
import tiny.lib.dialogs.AppContext
import tiny.lib.dialogs.Dialogs
import tiny.lib.kt.extensions.ListViewKt
import tiny.lib.kt.extensions.LogKt
import tiny.lib.misc.InstanceFactory
import tiny.lib.misc.annotation.ActivityLayout
import tiny.lib.misc.app.ExKtListFragment
import tiny.lib.misc.embedded.EventBus
import java.lang.ref.WeakReference
import java.util.HashSet

@ActivityLayout(layout = "R.layout.file_list_fragment")
class FileListFragment : ExKtListFragment(), UnlockPrompt, EventBus.EventListener {
    /**
     * The choice mode values equal ListView's CHOICE_MODE_SINGLE (1) and CHOICE_MODE_MULTIPLE (2),
     * so they can be assigned straight to choiceMode.
     */
    companion object {
        var categoryKey = "category"
            private set
        var singleChoiceMode = 1
            private set
        var multipleChoiceMode = 2
            private set
    }

    /**
     * NONE mode adds no locking, so the first access must come from a single thread. Because of
     * activity!!, that first access must also happen while the fragment is attached.
     */
    private val loaderLazy = lazy(LazyThreadSafetyMode.NONE) { FileObjectLoader(activity!!) }
    /**
     * Preloading is enabled for 6 items, and item contents are loaded on a pool of 16 threads.
     */
    private val managerLazy = lazy(LazyThreadSafetyMode.NONE) {
        with(ItemManager.Builder(loader)) {
            setPreloadItemsEnabled(true)
            setPreloadItemsCount(6)
            setThreadPoolSize(16)
            build()
        }
    }
    private val adapterLazy = lazy(LazyThreadSafetyMode.NONE) {
        with(loader) {
            // categoryId must already hold its final value when this block first runs, or the list
            // for category 0 is used. files is null when the scanner has no entry for the id, and
            // then no observer is added.
            val files = FileSystemScanner.inst.files[categoryId]
            // The observer holds only a weak reference, so the scanner's list cannot keep a
            // destroyed fragment alive. Once the fragment has been collected, the callback does
            // nothing.
            val fragmentRef = WeakReference(this@FileListFragment)
            files?.addObserver { _, _, _, _ -> fragmentRef.get()?.refreshAdapter() }
            createAdapter(files, storageVolume) {
                openPreview(it)
            }
        }
    }
    private var categoryId = 0
    private var storageVolume: StorageVolume? = null
    private var actionMode: ActionMode? = null
    val loader by loaderLazy
    val manager by managerLazy
    val adapter by adapterLazy

    private fun refreshAdapter() {
        adapter.notifyDataSetChanged()
    }

    private val asyncListView: AsyncListView
        get() = listView!! as AsyncListView

    fun openPreview(position: Int) {
        adapter.getItem(position)?.let {
            startActivity(PreviewActivity.factory.createIntent(it, storageVolume))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        EventBus.getInstance().register(this, true, ScanActivity.EVENT_SORT_CHANGED)

        // When arguments exist, getInt returns the stored value or 0. savedInstanceState is
        // therefore read only when there are no arguments at all.
        categoryId = arguments?.getInt(categoryKey) ?: savedInstanceState?.getInt(categoryKey, 0) ?: 0

        storageVolume = arguments?.getParcelable(ScanActivity.EXTRA_VOLUME)

        // This is the first access to adapter, which runs adapterLazy. That is why categoryId and
        // storageVolume are assigned above it.
        asyncListView.adapter = adapter
        asyncListView.choiceMode = singleChoiceMode
        asyncListView.setItemManager(manager)
    }

    override fun onDestroyView() {
        // Unregistering here matches the registration in onViewCreated, so sort events arrive only
        // while asyncListView exists.
        EventBus.getInstance().unregister(this, ScanActivity.EVENT_SORT_CHANGED)
        super.onDestroyView()
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // On the first tap the code starts the action mode, switches to multiple choice and checks
        // the tapped row, so the title shows a count of 1. On later taps the list toggles the row
        // itself. When the count drops to 0, finishing the mode runs onDestroyActionMode, which
        // resets the list.
        if (actionMode == null) {
            LogKt.logInfo("FileListFragment", "Starting actionMode...", null)
            actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(actionModeCallback)
            asyncListView.choiceMode = multipleChoiceMode
            asyncListView.setItemChecked(position, true)
            actionMode?.title = getString(R.string.cab_selected, ListViewKt.getCheckedCount(asyncListView))
        } else {
            if (ListViewKt.getCheckedCount(asyncListView) == 0)
                actionMode?.finish()
            else {
                actionMode?.title = getString(R.string.cab_selected, ListViewKt.getCheckedCount(asyncListView))
            }
        }
    }

    /**
     * The work is deferred through InstanceFactory.post, and then the checked array is filtered to
     * the entries that are true. For example, {2→true, 5→false, 7→true} gives positions [2, 7],
     * and then the items at those positions. Null items are dropped. If the list has no checked
     * array, block is never called.
     */
    fun withCheckedFiles(block: (files: List<FileObject>) -> Unit) {
        InstanceFactory.post {
            asyncListView.checkedItemPositions?.let { checked ->
                (0..checked.size() - 1).map {
                    if (checked.valueAt(it))
                        checked.keyAt(it)
                    else
                        null
                }
                        .filterNotNull()
                        .map { adapter.getItem(it) }
                        .filterNotNull()
            }?.let {
                block(it)
            }
        }
    }

    fun uploadToDropbox() = withCheckedFiles { files ->
        val containsRaw = files.all { it.fileType.category == 1 }
        run {
            showUnlockPrompt(containsRaw) {
                InstanceFactory.post { (activity as? ScanActivity)?.let { RestoreWizard.RestoreWizardKt.startFolderUpload(it, files) } }
            }
        }
    }

    fun uploadToGdrive() = withCheckedFiles { files ->
        val containsRaw = files.all { it.fileType.category == 1 }
        run {
            showUnlockPrompt(containsRaw) {
                InstanceFactory.post { (activity as? ScanActivity)?.let { RestoreWizard.RestoreWizardKt.startDriveUpload(it, files) } }
            }
        }
    }

    fun saveFiles() = withCheckedFiles { files ->
        val containsRaw = files.all { it.fileType.category == 1 }
        run {
            showUnlockPrompt(containsRaw) {
                // The restore follows the same prompt flow and does nothing if the host is not a
                // ScanActivity.
                InstanceFactory.post { (activity as? ScanActivity)?.restoreFiles(files) }
            }
        }
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            val inflater = activity?.menuInflater
            inflater?.inflate(R.menu.files_list_action_mode, menu)
            // Long clicks stay off while the action mode is active, and onDestroyActionMode turns
            // them back on.
            asyncListView.isLongClickable = false
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode?.title = getString(R.string.cab_selected, ListViewKt.getCheckedCount(asyncListView))
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.menu_item_save -> saveFiles()
                R.id.menu_item_upload_dropbox -> uploadToDropbox()
                R.id.menu_item_upload_gdrive -> uploadToGdrive()
                R.id.menu_item_select_all -> selectAll()
            }
            // Every item, including an unknown id, is reported as handled, and the mode stays open
            // after an action.
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            // invalidateViews redraws the rows without their checked state after clearChoices.
            // Setting actionMode to null makes the next tap start a new mode.
            asyncListView.choiceMode = singleChoiceMode
            asyncListView.clearChoices()
            asyncListView.invalidateViews()
            asyncListView.isLongClickable = true
            actionMode = null
        }
    }

    fun selectAll() {
        // When there is no checked array, positions is null and every row is checked directly.
        // When fewer rows are checked than the adapter holds, a dialog asks how to extend the
        // selection. When every row is already checked, nothing happens.
        asyncListView.checkedItemPositions?.let { checked ->
            (0..checked.size() - 1).map {
                if (checked.valueAt(it))
                    checked.keyAt(it)
                else
                    null
            }
                    .filterNotNull()
        }.let { positions ->
            val markSelected = {
                (adapter as ArrayAdapter<FileObject>).let { adapter ->
                    (0..adapter.count - 1).forEach { position ->
                        adapter.getItemId(position)
                        asyncListView.setItemChecked(position, true)
                    }
                }
                actionMode?.title = getString(R.string.cab_selected, ListViewKt.getCheckedCount(asyncListView))
            }
            if (positions == null)
                markSelected()
            else if (positions.size != adapter.count) {
                // Ask whether to check every item or only items of the types already checked
                val selectedTypes = HashSet(positions.map { adapter.getItem(it)?.fileType ?: FileType.RAW })
                AppContext.instance.store
                Dialogs.AlertDialogBuilder().apply {
                    setTitle(R.string.select_all)
                    setMessage(R.string.select_all_prompt)
                    setPositiveButton(R.string.all) { markSelected() }
                    setNegativeButton(R.string.same_type) {
                        (adapter as ArrayAdapter<FileObject>).let { adapter ->
                            (0..adapter.count - 1).forEach { position ->
                                adapter.getItem(position)?.let {
                                    if (selectedTypes.contains(it.fileType))
                                        asyncListView.setItemChecked(position, true)
                                }
                            }
                        }
                        actionMode?.title = getString(R.string.cab_selected, ListViewKt.getCheckedCount(asyncListView))
                    }
                }.create().show()
            }
        }
    }

    override fun onEvent(event: String, vararg data: Any?) {
        when (event) {
            // Posting runs the scroll on the UI thread after the work already queued there, so the
            // list shows its first row after a sort change.
            ScanActivity.EVENT_SORT_CHANGED -> asyncListView.post {
                asyncListView.setSelectionFromTop(0, 0)
            }
        }
    }
}
