/*
 * Scans one storage volume for deleted files on a single background thread, shows what it finds in
 * category tabs, and restores the files the user selects. onCreate reads the volume and scan
 * options and builds the tabs and progress panels in setupTabs. scheduleStart then prepares an
 * ongoing notification and submits doScan through runSafe, which retries failed attempts and
 * finally shows an error dialog. Progress reported by the scanner updates the scan panel, and
 * updates notification 2 while the activity is in the background. The scanning, paused and
 * inBackground flags are shared between the UI thread and the scan thread. Leaving the app pauses
 * the scan unless purchased is set, and EventBus events or intents resume or pause it again.
 */
package fennevio.apps.undelete.ui

import android.app.AlertDialog
import android.app.PendingIntent
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.support.v4.view.ViewPager
import android.support.v7.view.ActionMode
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.base.AdActivity
import fennevio.apps.undelete.ui.base.ClickableToast
import fennevio.apps.undelete.ui.base.FilteredSortedList
import fennevio.apps.undelete.ui.base.MessageHolder
import fennevio.apps.undelete.ui.base.ProgressPanel
import fennevio.apps.undelete.ui.base.RestoreDialogs
import fennevio.apps.undelete.ui.base.SuperscriptNumberText
import fennevio.apps.undelete.ui.base.UnlockPrompt
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard
import fennevio.apps.undelete.ui.fragments.FileListFragment
import fennevio.apps.undelete.ui.fragments.FiltersFragment
import fennevio.apps.undelete.ui.widgets.GrowingLayout
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame
import fennevio.apps.undelete.util.FileSystemScanner
import fennevio.apps.undelete.util.Preferences
import fennevio.apps.undelete.util.UndeleteService
import android.text.SpannableStringBuilder
import tiny.lib.kt.extensions.IntentKt
import tiny.lib.kt.extensions.LogKt
import tiny.lib.dialogs.AppContext
import tiny.lib.dialogs.Dialogs
import tiny.lib.log.TinyLog
import tiny.lib.misc.annotation.ActivityLayout
import tiny.lib.misc.app.TabPagerAdapter
import tiny.lib.misc.app.ViewBindingsKt.bindView
import tiny.lib.misc.InstanceFactory.post
import tiny.lib.misc.InstanceFactory
import tiny.lib.misc.embedded.EventBus
import tiny.lib.misc.embedded.IntentFactory
import com.viewpagerindicator.TitlePageIndicator
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

/**
 * Both the volume and the scan options travel as intent extras, and all of them are written
 * back in onSaveInstanceState.
 */
@ActivityLayout(layout = "R.layout.scan_activity")
class ScanActivity : AdActivity(), UnlockPrompt, RestoreDialogs,
                     RestoreWizard, EventBus.EventListener
{
    // Keys used both for launch extras and for the saved instance state, plus the name of the
    // event that signals a sort change.
    companion object ScanIntents
    {
        val TAG = "ScanActivity"
        val EXTRA_VOLUME = "extra_volume"
        val EXTRA_DEEP_SCAN = "extra_deep_scan"
        val EXTRA_FILE_TYPES = "extra_file_types"

        // File types are stored by ordinal, so [types with ordinals 3 and 5] becomes intArrayOf(3,
        // 5). onCreate maps them back through FileType.values(), so the enum order defines what
        // saved extras mean. A null list stores a null extra, and fileTypeIds then stays an empty
        // array.
        fun newIntent(volume: StorageVolume, deepScan: Boolean, fileTypes: List<FileType>?): Intent =
            IntentFactory.intentFor(ScanActivity::class.java)
                         .putExtra(EXTRA_VOLUME, volume)
                         .putExtra(EXTRA_DEEP_SCAN, deepScan)
                         .putExtra(EXTRA_FILE_TYPES, fileTypes?.map { it.ordinal }?.toIntArray())

        // Posted by showSortDialog; onEvent answers it by refreshing the scanner's file lists.
        val EVENT_SORT_CHANGED = "EVENT_SORT_CHANGED"
    }

    /**
     * Iterates the files of an upload; a file to try again is handed back with setPeeked and comes
     * next.
     */
    class PeekingIterator<T>(private val iterator: Iterator<T>) : Iterator<T> {
        /**
         * Null means no item is waiting, so a null item cannot be handed back.
         */
        private var peeked: T? = null

        /**
         * Returns this so the call can be chained; a second call before next() replaces the first
         * item.
         */
        fun setPeeked(item: T): PeekingIterator<T> {
            peeked = item
            return this
        }

        override fun hasNext() = peeked != null || iterator.hasNext()

        /**
         * After setPeeked(x), next() returns x and clears the slot, then continues with the
         * wrapped iterator.
         */
        override fun next(): T = peeked?.also { peeked = null } ?: iterator.next()
    }

    // Read from Preferences in onCreate, refreshed on ADS_RE_ENABLE_EVENT and set by a resume
    // event. onUserLeaveHint uses it to decide whether the scan keeps running in the background.
    private var purchased = false
    // Set by doScan on the scan thread. Cleared by runSafe after every attempt and by cancelScan.
    // It gates retries, leave confirmation and background handling.
    private var scanning = false
    // True while a restore runs. It blocks new action modes and makes confirmLeave ask whether to
    // abort the restore.
    private var abortable = false
    private var currentActionMode: ActionMode? = null
    override fun isAbortable() = abortable
    override fun setAbortable(abortable: Boolean) { this.abortable = abortable }
    override fun getActionMode() = currentActionMode
    // Time of the last back press that showed the prompt; a second press within 3 seconds leaves.
    private var lastBackPressTime: Long = 0
    private var fileSystem: FileSystem? = null
    private var deepScan = false
    // True from onUserLeaveHint until onResume. While it is set, showErrorDialog holds its dialog
    // back instead of showing it.
    var paused = false
    // Error dialog waiting to be shown by onResume. runSafe clears it at the start of each
    // attempt.
    var dialog: AlertDialog? = null
    // Every notify call in this class checks this flag, so notification 2 is only posted while the
    // activity is not visible.
    private var inBackground = false
    // FileType ordinals chosen for a deep scan; empty when none were passed.
    private var fileTypeIds: IntArray = IntArray(0)

    // One action object is added to the builder in scheduleStart. The show*Notification methods
    // then change its icon, intent and title to switch the button between resume, pause and show
    // results.
    private val notifyAction by lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Action(
            AppContext.instance.resolveId("R.drawable.ic_action_av_play"),
            getString(R.string.resume_in_background),
            IntentKt.asPendingService(IntentKt.asIntent(UndeleteService::class.java, UndeleteService.Companion.resumeScanAction), 0, PendingIntent.FLAG_UPDATE_CURRENT, this)
        )
    }

    // Partial wake lock that keeps the CPU running during a scan. doScan acquires it and
    // releaseLocks releases it. It is null when the power service is unavailable.
    private val wakeLock: PowerManager.WakeLock? by lazy(LazyThreadSafetyMode.NONE) {
       (getSystemService(Context.POWER_SERVICE) as PowerManager?)?.let {
          it.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ScanIntents.TAG)
       }
    }

    private val notificationManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(Context.NOTIFICATION_SERVICE)!! as NotificationManager
    }

    // Reopens this activity with SINGLE_TOP. It serves as the notification's content intent and as
    // the show-results action.
    private val notifyIntent by lazy(LazyThreadSafetyMode.NONE) {
        IntentKt.asPendingActivity(IntentKt.asIntent(ScanActivity::class.java, null)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0, PendingIntent.FLAG_UPDATE_CURRENT, this)
    }

    // Shared builder whose title, text and progress persist between notify calls; each method only
    // changes the parts it needs.
    private val notificationBuilder by lazy(LazyThreadSafetyMode.NONE) {
        NotificationCompat.Builder(this)
    }

    // Container the scan and restore panels are added to and removed from; exposed as progress.
    private val progressView: GrowingLayout by bindView(this, "R.id.progress")
    override fun getProgress() = progressView
    private val mainFrame: SmartUpdateFrame by bindView(this, null)
    private val pagerHeader: TitlePageIndicator by bindView(this, null)
    private val pager: ViewPager by bindView(this, null)
    // Delegates.notNull throws if this is read before setupTabs assigns it; the same holds for
    // scanVolume, scanProgress and restorePanel.
    private var pagerAdapter: TabPagerAdapter by Delegates.notNull()
    private var scanVolume: StorageVolume by Delegates.notNull()
    override fun getVolume() = scanVolume
    private var scanProgress: ProgressPanel by Delegates.notNull()
    private var restorePanel: ProgressPanel by Delegates.notNull()
    override fun getRestoreProgress() = restorePanel


    private val tabs = mutableListOf<SuperscriptNumberText>()

    // A single thread, so scan attempts and their queued retries run one after another and never
    // at the same time.
    private val scheduler = Executors.newSingleThreadExecutor()

    // Reset by restoreFilesTo and set by requestAbort; exposed through getAbortFlag.
    private val abort = AtomicBoolean(false)
    override fun getAbortFlag() = abort

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        progress.setNeighbourView(mainFrame)
        purchased = Preferences.instance.isPremium
        // A saved state takes precedence over the launch intent. It holds the volume together
        // with deepScan and fileTypeIds, so the scan options survive recreation.
        val bundle = savedInstanceState ?: intent?.extras
        // Without a volume in the bundle the let block does not run, and the activity finishes.
        bundle?.getParcelable<StorageVolume>(EXTRA_VOLUME)?.let { v ->
            EventBus.getInstance().register(
                this, true, "ADS_RE_ENABLE_EVENT", UndeleteService.Companion.resumeScanAction, UndeleteService.Companion.pauseScanAction,
                EVENT_SORT_CHANGED
            )
            Preferences.instance.savedValue = null
            scanVolume = v
            // deepScan keeps its default of false when the bundle has no such key.
            deepScan = bundle?.getBoolean(EXTRA_DEEP_SCAN, deepScan) ?: deepScan
            fileTypeIds = bundle?.getIntArray(EXTRA_FILE_TYPES) ?: fileTypeIds
            try {
                if (deepScan) {
                    if (fileTypeIds.isNotEmpty()) {
                        // Sends one analytics event per distinct category name. For example, two
                        // image types and one video type give two events. Any failure here is
                        // swallowed so it cannot stop setup.
                        val s = fileTypeIds.asSequence().map { FileType.values()[it] }.groupBy { FileType.FileCategoryTabs.getCategoryName(it.category) }
                        s.keys.forEach { Answers.getInstance().logCustom(CustomEvent("File Scan").putCustomAttribute("Category", it)) }
                    }
                } else {
                    Answers.getInstance().logCustom(CustomEvent("Journal Scan"))
                }
            } catch (th: Throwable) {

            }
            // Must run before scheduleStart, because doScan uses scanProgress, which setupTabs
            // creates.
            setupTabs(volume)
            scheduleStart(volume)
        } ?: finish()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putParcelable(EXTRA_VOLUME, volume)
        bundle.putBoolean(EXTRA_DEEP_SCAN, deepScan)
        bundle.putIntArray(EXTRA_FILE_TYPES, fileTypeIds)
    }

    // Non-premium paused notifications open this activity with resumeScanAction. That path calls
    // showUnlockPrompt rather than resuming the scan.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.action == UndeleteService.Companion.resumeScanAction) {
            showUnlockPrompt()
        }
    }

    /**
     * Runs [run] on [scheduler]; a failed result is retried while scanning, and an error dialog
     * with a retry option is shown once no retries are left.
     */
    fun runSafe(scheduler: ExecutorService, retries: Int = 3, run: () -> MessageHolder)
    {
        // A failed result leads to another attempt only while scanning is still true, so a
        // cancelScan stops the retries. With the default of 3 there are up to four attempts, then
        // the dialog. Each retry is submitted to the same single-thread executor, so it runs after
        // the current task ends.
        scheduler.submit(Runnable {
            // Drops any dialog held back from an earlier attempt so that onResume does not show a
            // stale error.
            dialog = null
            val result = try {
                run()
            } catch (e: Exception) {
                // An exception becomes a failed MessageHolder with the unknown-error message, so
                // it follows the same retry path as a returned failure.
                if (!isFinishing && !isDestroyed && !scanning) TinyLog.errorWithThrowable("runSafe", e)
                MessageHolder(false, getString(R.string.unknown_error), false)
            }

            // A result whose dirty flag is set counts as finished, and so does any result once the
            // activity is ending or the scan was cancelled.
            if (result.dirty || isFinishing || isDestroyed || !scanning) {
                dialog = null
            } else {
                if (retries > 0) {
                    runSafe(scheduler, retries - 1, run)
                } else {
                    AppContext.instance.threads
                    // The dialog must be built on the UI thread, so it is posted there when this
                    // runs on the scheduler thread.
                    if (isMainThread) {
                        showErrorDialog(result, scheduler, retries, run)
                    } else {
                        post(Runnable { showErrorDialog(result, scheduler, retries, run) })
                    }
                }
            }
            // Cleared after every attempt. A queued retry sets it again as soon as its doScan
            // starts.
            scanning = false
        })
    }

    // Retry calls runSafe with the retries value that reached here, which is 0, so each retry is a
    // single attempt followed by this dialog again. Close cancels the scan. While paused, a toast
    // is shown and the dialog is stored for onResume. If the dialog cannot be built, only the
    // toast appears.
    private fun showErrorDialog(result: MessageHolder, scheduler: ExecutorService, retries: Int, run: () -> MessageHolder)
    {
        try {
            AppContext.instance.store
            val dlg = Dialogs.AlertDialogBuilder().run {
                setTitle(R.string.error)
                setMessage(result.message)
                setPositiveButton(R.string.retry) {
                    runSafe(scheduler, retries, run)
                }
                setNegativeButton(R.string.close) { cancelScan() }
                buildDialog()
            }
            if (paused) {
                Toast.makeText(this@ScanActivity, getString(R.string.error) + ": " + result.message + "!", Toast.LENGTH_LONG).show()
                dialog = dlg
            } else {
                dlg.show()
            }
        } catch (e: Exception) {
            TinyLog.errorWithThrowable("safeCall", e)
            Toast.makeText(this@ScanActivity, getString(R.string.error) + ": " + result.message + "!", Toast.LENGTH_LONG).show()
        }
    }

    // Sets up the ongoing notification once, starting with the paused title, the content intent
    // and the single action, then submits the scan.
    private fun scheduleStart(volume: StorageVolume)
    {
        notificationBuilder.run {
            setContentTitle(getString(R.string.scan_paused))
            setSmallIcon(AppContext.instance.resolveId("R.drawable.ic_app_notify"))
            setOngoing(true)
            setContentIntent(notifyIntent)
            addAction(notifyAction)
        }
        runSafe(scheduler) {
            doScan(volume)
        }
    }

    // Runs on the scheduler thread. The panel is set up on the UI thread with a maximum of 10000.
    // A value of -1 is treated as indeterminate, both here and in the notification.
    private fun doScan(volume: StorageVolume): MessageHolder
    {
        try {
            AppContext.instance.threads
            if (isMainThread) {
                progress.addView(scanProgress.view)
                scanProgress.setMax(10000)
                scanProgress.update(-1, R.string.message_initializing, R.string.calculating)
            } else {
                post(Runnable {
                    progress.addView(scanProgress.view)
                    scanProgress.setMax(10000)
                    scanProgress.update(-1, R.string.message_initializing, R.string.calculating)
                })
            }
            LogKt.logInfo(TAG, "Performing scan...", null)
            // Acquired inside the try, so the finally block releases it whether the scan succeeds,
            // fails or throws.
            wakeLock?.acquire()
            scanning = true
            LogKt.logInfo(TAG, "Opening file system...", null)
            // If the file system cannot be opened, the method returns a failure. scanning is
            // already true at that point, so runSafe retries it.
            fileSystem = FileSystemScanner.inst.openFileSystem(volume)
            fileSystem?.also { fs ->
                LogKt.logInfo(TAG, "Scanning...", null)
                var lastUpdate = 0L
                FileSystemScanner.inst.mountFileSystem(fs)
                LogKt.logInfo(TAG, "Mounted FS", null)
                // The two mode flags are always opposite and come from deepScan. The callback
                // reports a progress value and an optional message.
                val res = FileSystemScanner.inst.scanAndCollect(
                    fs, !deepScan, deepScan, true, fileTypeIds
                ) { percent: Int, message: String? ->
                    try {
                        // remainingTime is in milliseconds, and -1 means unknown. For example,
                        // 95000 ms becomes 95 seconds, which formats as "01:35".
                        val eta = if (scanProgress.remainingTime != -1L) {
                            DateUtils.formatElapsedTime(scanProgress.remainingTime / 1000L)
                        } else {
                            getString(R.string.calculating)
                        }
                        if (message != null) {
                            scanProgress.update(percent, message, true)
                        } else {
                            scanProgress.update(percent, R.string.message_processing, true)
                        }
                        // While the file system reports paused, the title stays on scan_paused
                        // instead of the current message.
                        if (fileSystem?.isPaused ?: false) {
                            notificationBuilder.setContentTitle(getString(R.string.scan_paused))
                        } else {
                            notificationBuilder.setContentTitle(message)
                        }
                        // Notification text and progress are refreshed at most once a second
                        val now = SystemClock.elapsedRealtime()
                        // Throttled to once per second. For example, reports 0.4 s and 0.9 s after
                        // the last push are skipped, and one at 1.2 s goes out. lastUpdate
                        // advances even when nothing is posted.
                        if (now - lastUpdate > 1000L) {
                            notificationBuilder.setContentText(
                                getString(R.string.notify_scan, FileSystemScanner.inst.fileList.size, eta))
                            notificationBuilder.setProgress(10000, percent, percent == -1)
                            if (inBackground) notificationManager.notify(2, notificationBuilder.build())
                            lastUpdate = now
                        }
                    } catch (e: Throwable) {
                        // Errors in the progress handling are logged and go no further into
                        // scanAndCollect.
                        LogKt.logWarning(TAG, "onMessage()", e)
                    }
                }
                LogKt.logInfo(TAG, "Completed scan: result: ${res.dirty}", null)
                return res
            }
            return MessageHolder(false, "Can't open file system!", false)
        } finally {
            LogKt.logInfo(TAG, "Releasing locks...", null)
            releaseLocks()
            LogKt.logInfo(TAG, "Completed.", null)
        }
    }

    // Runs after every doScan. Besides releasing the wake lock, it removes the scan panel and
    // switches the notification to its completed state. The UI parts are posted when called off
    // the UI thread.
    private fun releaseLocks() {
        AppContext.instance.threads
        if (isMainThread) {
            try { progress.removeView(scanProgress.view) } catch (e: Exception) { TinyLog.errorWithThrowable("safeCall", e) }
        } else {
            post(Runnable {
                try { progress.removeView(scanProgress.view) } catch (e: Exception) { TinyLog.errorWithThrowable("safeCall", e) }
            })
        }
        wakeLock?.release()
        AppContext.instance.threads
        if (isMainThread) {
            showCompletedNotification()
        } else {
            post(Runnable { showCompletedNotification() })
        }
    }

    // Shows the found-file count and turns the action into show results. It is posted only if the
    // user is still away.
    private fun showCompletedNotification() {
        notificationBuilder.setContentTitle(getString(R.string.scan_complete))
        notificationBuilder.setContentText(
            getString(R.string.notify_scan_no_eta, FileSystemScanner.inst.fileList.size))
        showResultsNotification()
        if (inBackground) notificationManager.notify(2, notificationBuilder.build())
    }

    // Compares the current thread with the UI thread; the UI-touching methods here use it to
    // choose between running directly and posting.
    private val isMainThread: Boolean
        get() = Thread.currentThread() == InstanceFactory.getUiThread()


    private fun setupTabs(volume: StorageVolume)
    {
        supportActionBar?.run {
            setTitle(R.string.app_name_ab)
            subtitle = volume.path
            setDisplayHomeAsUpEnabled(true)
        }

        pagerAdapter = TabPagerAdapter(this, pager, null)
        pager.adapter = pagerAdapter

        // Prepares the scanner, then resets each of its existing lists so that results from an
        // earlier scan do not show.
        FileSystemScanner.inst.prepareScan()
        with(FileSystemScanner.inst) {
            for (i in 0..files.size() - 1) {
                files.valueAt(i).reset()
            }
        }

        val color = resources.getColor(R.color.action_bar_color)
        // The distinct categories of the chosen types. It is empty for a journal scan.
        val categories = fileTypeIds.map { FileType.values()[it] }.groupBy { it.category }.keys

        // A journal scan gets all seven tabs. A deep scan gets All only when more than one
        // category is chosen, plus one tab per chosen category. For example, image and video types
        // give All, Images and Video. The tab order is fixed by these calls.
        if (!deepScan || categories.size > 1) addTab(0, tab(getString(R.string.tab_all), color))
        if (!deepScan || 1 in categories) addTab(1, tab(getString(R.string.tab_images), color))
        if (!deepScan || 4 in categories) addTab(4, tab(getString(R.string.tab_video), color))
        if (!deepScan || 2 in categories) addTab(2, tab(getString(R.string.tab_audio), color))
        if (!deepScan || 16 in categories) addTab(16, tab(getString(R.string.tab_archives), color))
        if (!deepScan || 8 in categories) addTab(8, tab(getString(R.string.tab_documents), color))
        if (!deepScan || 32 in categories) addTab(32, tab(getString(R.string.tab_books), color))

        // Based on the number of chosen categories and capped at 3. For example, four categories
        // give 3.
        pager.offscreenPageLimit = Math.min(3, categories.size)

        pagerHeader.setViewPager(pager)
        pagerHeader.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            // Switching tabs ends any selection, so it does not carry over to another list.
            override fun onPageSelected(position: Int) {
                actionMode?.finish()
            }
        })

        // Both panels come from the same layout and are inflated without being attached; they are
        // added only while a scan or restore runs.
        scanProgress = ProgressPanel(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false), null)
        restorePanel = ProgressPanel(layoutInflater.inflate(R.layout.progress_scan_progress, progress, false), null)
    }

    private fun tab(title: String, color: Int) = SuperscriptNumberText(this, title, color, SpannableStringBuilder(title))

    // type is used both as the key into the scanner's lists and as the fragment's category
    // argument. When a list exists, its observer keeps the tab's superscript count current. The
    // tab is added even when no list exists.
    private fun addTab(type: Int, tab: SuperscriptNumberText) {
        tabs.add(tab)
        (FileSystemScanner.inst.files.get(type) as FilteredSortedList<FileObject>?)?.addObserver { list, _, _, _ ->
            tab.setNumber(list.size)
            pagerHeader.invalidate()
        }
        val args = Bundle()
        args.putInt(FileListFragment.categoryKey, type)
        args.putParcelable(EXTRA_VOLUME, volume)
        pagerAdapter.addFragmentByClass(FileListFragment::class.java, args, tab)
    }

    // Leaves only when confirmLeave allows it; otherwise confirmLeave has already ended an action
    // mode or shown a dialog.
    override fun onSupportNavigateUp(): Boolean
    {
        if (confirmLeave()) {
            finish()
            return true
        }
        else {
            return false
        }
    }

    // No selection mode may start while a restore can still be aborted. The wrapper records the
    // active mode so that getActionMode, tab changes, restores and confirmLeave can finish it.
    override fun startSupportActionMode(callback: ActionMode.Callback): ActionMode?
    {
        if (isAbortable) {
            return null
        }

        return super.startSupportActionMode(object : ActionMode.Callback
                                            {
                                                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean
                                                {
                                                    currentActionMode = mode
                                                    return callback.onCreateActionMode(mode, menu)
                                                }

                                                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean
                                                {
                                                    return callback.onPrepareActionMode(mode, menu)
                                                }

                                                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean
                                                {
                                                    return callback.onActionItemClicked(mode, item)
                                                }

                                                override fun onDestroyActionMode(mode: ActionMode?)
                                                {
                                                    currentActionMode = null
                                                    callback.onDestroyActionMode(mode)
                                                }
                                            })
    }

    // Stops a running scan, closes the file system and releases a held wake lock. Errors are
    // ignored so that super.onDestroy always runs.
    override fun onDestroy()
    {
        try {
            if (scanning) { cancelScan() }
            fileSystem?.close()
        } catch (e: Exception) {

        }
        try {
            fileSystem?.close()
            if (wakeLock?.isHeld == true) { wakeLock?.release() }
        } catch (e: Exception) {

        }

        try { if (wakeLock?.isHeld == true) { wakeLock?.release() } } catch (e: Exception) { }
        super.onDestroy()
    }

    // The first call sets the flag and retitles the panel. A second call while the flag is set
    // also clears abortable and removes the restore panel.
    fun requestAbort() {
        if (abortFlag.get()) {
            isAbortable = false
            progress.removeView(restoreProgress.view)
        }
        restoreProgress.setTitleResource(R.string.message_aborting)
        abortFlag.set(true)
    }

    // Clearing scanning stops further retries in runSafe and lets confirmLeave return true.
    // Notification 2 is removed before the scanner is told to stop.
    fun cancelScan()
    {
        scanProgress.setTitleResource(R.string.message_aborting)
        inBackground = false
        scanning = false
        notificationManager.cancel(2)
        FileSystemScanner.inst.cancelScan()
    }

    // Returns true only when nothing is in progress. Checks run in order: action mode, restore,
    // then scan. Confirming an abort does not leave, so the user must press again.
    fun confirmLeave(): Boolean
    {
        if (actionMode != null) {
            actionMode?.finish()
        } else if (isAbortable) {
            AppContext.instance.store
            Dialogs.AlertDialogBuilder().run {
                setTitle(R.string.confirmAbort)
                setMessage(R.string.abortRestore)
                setPositiveButton(R.string.abort) { requestAbort() }
                setNegativeText(R.string.no)
                buildDialog()
            }.show()
        } else if (scanning) {
            AppContext.instance.store
            Dialogs.AlertDialogBuilder().run {
                setTitle(R.string.confirmAbort)
                setMessage(R.string.abortScan)
                setPositiveButton(R.string.abort) { cancelScan() }
                setNegativeText(R.string.no)
                buildDialog()
            }.show()
        } else {
            return true
        }
        return false
    }

    // Two presses within 3 seconds leave. For example, presses at 10 s and 12 s leave, while a
    // press at 14 s after one at 10 s shows the prompt again. Cleanup runs on a cached thread so
    // it does not delay leaving.
    override fun onBackPressed()
    {
        if (confirmLeave()) {
            if (SystemClock.elapsedRealtime() - lastBackPressTime > 3 * 1000) {
                lastBackPressTime = SystemClock.elapsedRealtime()
                Toast.makeText(this, R.string.back_prompt, Toast.LENGTH_SHORT).show()
            } else {
                AppContext.instance.threads.cached.submit(Runnable {
                    try {
                        FileSystemScanner.inst.clearFiles()
                        fileSystem?.close()
                        FileSystemScanner.inst.fuse.unmount()
                    } catch (e: Exception) {

                    }
                })
                super.onBackPressed()
            }
        }
    }

    // inBackground is set before the notification methods run, because they post only while it is
    // true. Purchased users keep scanning with a pause button; otherwise the scan is paused.
    override fun onUserLeaveHint()
    {
        if (scanning) {
            paused = true
            inBackground = true
            if (purchased) {
                showScanningNotification()
            } else {
                scanProgress.markPaused()
                showPausedNotification()
                fileSystem?.pauseScan()
            }
        }
        super.onUserLeaveHint()
    }

    // Shows a dialog held back while paused, stops background notifications and resumes a scan
    // that was paused by leaving.
    override fun onResume()
    {
        super.onResume()
        paused = false
        dialog?.show()
        inBackground = false
        notificationManager.cancel(2)
        try {
            if (fileSystem?.isPaused == true) {
                scanProgress.markResumed()
                fileSystem?.resumeScan()
            }
        } catch (e: Exception) {
            LogKt.logWarning(TAG, "Error", e)
        }
    }

    // The first file seeds the save dialog, so a non-null list must not be empty. The chosen path
    // goes through trimSlashes and gets a single leading slash before the restore starts.
    fun restoreFiles(files: List<FileObject>?)
    {
        AppContext.instance.threads
        if (isMainThread) {
            showSaveDialog(
                files?.get(0), volume) {
                    actionMode?.finish()
                    restoreFilesTo(File("/" + FileSystemScanner.inst.trimSlashes(it)), files) }
        } else {
            post(Runnable {
                showSaveDialog(
                    files?.get(0), volume) {
                    actionMode?.finish()
                    restoreFilesTo(File("/" + FileSystemScanner.inst.trimSlashes(it)), files) }
            })
        }
    }

    // The flag is reset and abortable is set before the restore is submitted, so leave
    // confirmation and action-mode blocking apply at once.
    fun restoreFilesTo(outPath: File, files: List<FileObject>?)
    {
        abortFlag.set(false)
        isAbortable = true
        AppContext.instance.threads.submitCached { restoreTo(files, outPath.absolutePath, restoreProgress) }
    }

    // Tapping the toast opens the target directory in FSListActivity; the toast is posted when
    // called off the UI thread.
    override fun showRestoreResult(success: Boolean, dir: File)
    {
        val uri = dir.absolutePath
        AppContext.instance.threads
        if (isMainThread) {
            ClickableToast.make(
                this@ScanActivity,
                if (success) R.string.toast_text_restore_success_multiple else R.string.toast_text_restore_error_multiple,
                Toast.LENGTH_LONG) {
                startActivity(FSListActivity.factory.createIntent(uri)) }.show()
        } else {
            post(Runnable {
                ClickableToast.make(
                    this@ScanActivity,
                    if (success) R.string.toast_text_restore_success_multiple else R.string.toast_text_restore_error_multiple,
                    Toast.LENGTH_LONG) {
                    startActivity(FSListActivity.factory.createIntent(uri)) }.show()
            })
        }
    }

    // Saves the chosen index, with the positive button meaning descending, then posts
    // EVENT_SORT_CHANGED so onEvent refreshes the lists.
    private fun showSortDialog() {
        AppContext.instance.store
        Dialogs.ChoiceDialogBuilder().run {
            setTitle(R.string.title_sort)
            addItems(R.string.sort_item_by_scan, R.string.sort_item_by_size, R.string.sort_item_by_type)
            defaultSelection = Preferences.instance.sortType
            setButtons(R.string.descending, R.string.ascending) { _, which ->
                Preferences.instance.sortType = selectedIndex
                Preferences.instance.setSortOrder(if (which == DialogInterface.BUTTON_POSITIVE) Preferences.instance.orderDesc else Preferences.instance.orderAsc)
                EventBus.postEvent(EVENT_SORT_CHANGED)
            }
            buildDialog()
        }.show()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(R.menu.scan_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean
    {
        // The purchase item is hidden for premium users; invalidateOptionsMenu in onEvent re-runs
        // this check.
        menu?.findItem(R.id.menu_item_purchase)?.run { isVisible = !Preferences.instance.isPremium }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item?.itemId ?: return super.onOptionsItemSelected(item)) {
            R.id.menu_item_purchase -> {
                Preferences.instance.purchaseProduct(R.string.managedItemFull)
                true }
            R.id.menu_item_about -> {
                startActivity(IntentKt.asIntent(AboutActivity::class.java, null))
                true }
            R.id.menu_item_sort -> {
                showSortDialog()
                true }
            R.id.menu_item_filters -> {
                // Any filters dialog already shown is removed in the same transaction, so only one
                // copy is on screen.
                supportFragmentManager?.run {
                    beginTransaction()?.run {
                        findFragmentByTag(FiltersFragment.logTag)?.let { remove(it) }
                        addToBackStack(null)
                        FiltersFragment().show(this, FiltersFragment.logTag)
                    }
                }
                true }
            R.id.menu_item_tips -> {
                AppContext.instance.store
                Dialogs.AlertDialogBuilder().run {
                    setCancelable(true)
                    setTitle(R.string.helpScanInterfaceTitle)
                    setMessage(R.string.helpScanInterfaceScreen)
                    setNeutralText(R.string.close)
                    buildDialog().apply {
                        setCanceledOnTouchOutside(true)
                        show()
                    }
                }
                true
            }
            R.id.menu_item_send_logs -> {
                TinyLog.logToContext(this, "BETA_DEBUG_REPORT")
                true }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    // For premium users the action resumes the scan directly through the service. Otherwise it
    // opens this activity with the resume action, which onNewIntent turns into the unlock prompt.
    private fun showPausedNotification()
    {
        notifyAction.run {
            icon = AppContext.instance.resolveId("R.drawable.ic_action_av_play")
            actionIntent = if (Preferences.instance.isPremium) {
                               IntentKt.asPendingService(IntentKt.asIntent(UndeleteService::class.java, UndeleteService.Companion.resumeScanAction), 0, PendingIntent.FLAG_UPDATE_CURRENT, this@ScanActivity)
                           } else {
                               IntentKt.asPendingActivity(IntentKt.asIntent(ScanActivity::class.java, UndeleteService.Companion.resumeScanAction)
                                   .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                   .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0, PendingIntent.FLAG_UPDATE_CURRENT, this@ScanActivity)
                           }
            title = getString(R.string.resume_in_background)
            notificationBuilder.setContentTitle(getString(R.string.scan_paused))
        }
        if (inBackground) notificationManager.notify(2, notificationBuilder.build())
    }


    // Switches the action to a pause button handled by the service and sets the scanning title.
    private fun showScanningNotification()
    {
        notifyAction.run {
            icon = AppContext.instance.resolveId("R.drawable.ic_action_av_pause")
            actionIntent = IntentKt.asPendingService(IntentKt.asIntent(UndeleteService::class.java, UndeleteService.Companion.pauseScanAction), 0, PendingIntent.FLAG_UPDATE_CURRENT, this@ScanActivity)
            title = getString(R.string.pause_scan)
        }
        notificationBuilder.setContentTitle(getString(R.string.message_scanning_for_files))
        if (inBackground) notificationManager.notify(2, notificationBuilder.build())
    }

    // Only changes the action; showCompletedNotification posts the result.
    private fun showResultsNotification()
    {
        notifyAction.run {
            icon = 0
            actionIntent = notifyIntent
            title = getString(R.string.show_results)
        }
    }

    // Resume acts only on a paused scan, and it sets purchased so that later leave hints keep the
    // scan running. Pause acts only when the file system reports running; a null file system is
    // ignored.
    @Throws(RemoteException::class)
    override fun onEvent(event: String, vararg objects: Any?)
    {
        super.onEvent(event, objects)
        when (event) {
            EVENT_SORT_CHANGED -> FileSystemScanner.inst.refreshFileLists()
            "ADS_RE_ENABLE_EVENT" -> {
                invalidateOptionsMenu()
                purchased = Preferences.instance.isPremium
            }
            UndeleteService.Companion.resumeScanAction -> {
                if (fileSystem?.isPaused == true) {
                    fileSystem?.resumeScan()
                    showScanningNotification()
                    scanProgress.markResumed()
                    purchased = true
                }
            }
            UndeleteService.Companion.pauseScanAction -> {
                if (fileSystem?.isPaused == false) {
                    fileSystem?.pauseScan()
                    showPausedNotification()
                    scanProgress.markPaused()
                }
            }
        }
    }
}
