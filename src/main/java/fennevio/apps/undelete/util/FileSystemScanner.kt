/*
 * Finds recoverable files on storage volumes through a storage service connection, keeps them in
 * sorted and filtered lists by category, and writes chosen files back out to a save directory.
 * Volumes come from the connector and are filtered and cached, a volume is opened with
 * openFileSystem, and scanAndCollect or scanFileSystem then runs a fast scan, a deep scan or both,
 * whose listener rebuilds block maps and hands each file on. In scanAndCollect, files reach
 * fileList and the category lists on one handler thread, which also runs re-sorts and filter
 * changes. cancelScan and Fuse.unmount act on every file system opened so far, and saveFile tries
 * a plain stream copy before handing the write to the file system itself.
 */
package fennevio.apps.undelete.util

import android.os.Environment
import android.os.RemoteException
import android.util.SparseArray
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import fennevio.apps.undelete.R
import fennevio.apps.undelete.storage.FastScanFileObject
import fennevio.apps.undelete.storage.FileSystemListener
import fennevio.apps.undelete.storage.FileObject
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.SaveListener
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.svc.StorageServiceConnector
import fennevio.apps.undelete.ui.base.FilteredSortedList
import fennevio.apps.undelete.ui.base.MessageHolder
import fennevio.apps.undelete.ui.base.ProgressPanel
import tiny.lib.dialogs.AppContext
import tiny.lib.kt.extensions.FileKt
import tiny.lib.kt.extensions.LogKt
import tiny.lib.kt.extensions.NumberKt
import tiny.lib.log.TinyLog
import tiny.lib.misc.InstanceFactory
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Comparator
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads AppContext.instance on every access, so each use below goes to whatever instance is
 * current.
 */
private val Ex: AppContext get() = AppContext.instance

/**
 * File system scanning class.
 */
class FileSystemScanner {
    // Cached list of storage volumes.
    private var volumesCache: List<StorageVolume> = ArrayList()

    // Cached list of volumes that are worth scanning.
    private var usableVolumesCache: List<StorageVolume> = ArrayList()

    // Root & FS mount points.
    private val ROOT_MOUNT_POINT by lazy(LazyThreadSafetyMode.NONE) {
        // Computed on first read, and the directory is created before its path is handed out;
        // LazyThreadSafetyMode.NONE skips locking, so two threads reading it for the first time at
        // once could both run this block.
        val dir = File(Ex.filesDir, "mounts/root")
        dir.mkdirs()
        dir.absolutePath
    }
    /**
     * Only the path is built here and no directory is created; mountFileSystem passes this path as
     * the mount target.
     */
    val FS_MOUNT_POINT: String by lazy(LazyThreadSafetyMode.NONE) { File(Ex.filesDir, "mounts/fs").absolutePath }

    // Never filled, so the sdcard volumes are looked up again on every call.
    private val sdcardVolumesCache: List<StorageVolume> = ArrayList()

    // Hold ids of the files that were already processed.
    private val processedFileIds = HashSet<Long>()

    // Open FS Instances
    private val openFileSystems = ArrayList<FileSystem>()

    // Files of the current scan, by category.
    val files = SparseArray<FilteredSortedList<FileObject>>()

    /**
     * All the file-objects in the current scan.
     */
    val fileList = ArrayList<FileObject>()

    // Handler, manages the scan and sort work.
    private val handler by lazy { Ex.threads.newHandler(Ex.threads.startLooper(null)) }
    /**
     * Runs on the handler's thread: each posted comparator becomes the current one, and every
     * category list is re-sorted with it and then notifies its observers.
     */
    private val sortDispatcher by lazy(LazyThreadSafetyMode.NONE) {
        handler.createDispatcher<Comparator<FileObject>>(1) { comparator ->
            sortComparator = comparator
            for (i in 0 until files.size()) {
                val filteredSortedList = files.valueAt(i)
                filteredSortedList.resort(sortComparator)
                filteredSortedList.notifyObservers()
            }
        }
    }

    /**
     * Must stay above the init block: Kotlin runs initializers in textual order, so the lists
     * built in init receive this comparator only because it is already set.
     */
    private var sortComparator: Comparator<FileObject> = Preferences.instance.comparator

    // Holds a reference to the data volume instance.
    private var dataVolumeCache: StorageVolume? = null

    // Sets scanning as abandoned.
    private var scanAborted = false

    /**
     * Builds one list for each key 0, 16, 2, 4, 1, 8 and 32, each with two backing lists pre-sized
     * to 1000 entries. Key 0 receives every file found by scanAndCollect; the other keys receive
     * files whose fileType.category equals the key.
     */
    init {
        val fdBufLen = 1000
        files.put(0, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
        files.put(16, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
        files.put(2, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
        files.put(4, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
        files.put(1, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
        files.put(8, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
        files.put(32, FilteredSortedList(ArrayList(fdBufLen), ArrayList(fdBufLen), sortComparator))
    }

    /**
     * Fetched from StorageServiceConnector.getInstance() on each read rather than stored.
     */
    val client: StorageServiceConnector
        get() = StorageServiceConnector.getInstance()

    val volumes: List<StorageVolume>
        get() {
            // An empty list is not kept as a result: if the service reports no volumes, the next
            // read asks again. Once non-empty, the list is never refreshed.
            if (volumesCache.isEmpty()) {
                volumesCache = client.volumes
            }

            return volumesCache
        }

    val usableVolumes: List<StorageVolume>
        get() {
            if (usableVolumesCache.isEmpty()) {
                // Keeps volumes whose path contains none of the four excluded fragments, and also
                // keeps those with a null path. Example: /mnt/secure/asec is dropped,
                // /storage/emulated/0 stays. As with volumes, an empty result is recomputed on the
                // next read.
                usableVolumesCache = volumes.filter {
                    it.path?.let { v ->
                        !(v.contains("/mnt/asec")
                                || v.contains("/cache")
                                || v.contains("/devlog")
                                || v.contains("/mnt/secure"))
                    }
                        ?: true
                }.toCollection(ArrayList())

            }
            return usableVolumesCache
        }

    // Looks up the /data volume and marks it with flag 1.
    val dataVolume: StorageVolume?
        get() {
            // Searched again on every read; the matched volume object itself gets flags set to 1,
            // which is the value getSaveDirectory checks. Returns null if no usable volume has
            // exactly the path /data.
            dataVolumeCache = usableVolumes.firstOrNull { it.path == "/data" }
            dataVolumeCache?.flags = 1
            return dataVolumeCache
        }

    // Volumes on sdcards and media_rw mounts, marked with flag 2 and sorted by path.
    fun getSdcardVolumes(): List<StorageVolume> {
        return if (sdcardVolumesCache.isEmpty()) {
            val volumeList = usableVolumes.filter {
                // Paths are lowercased first. A path matches when it starts with /mnt, has a later
                // slash and ends in sdcard plus optional digits, or contains /media_rw/ anywhere.
                // Example: /mnt/sdcard2 matches the pattern, /storage/emulated/0 passes neither
                // test.
                it.path?.lowercase(Locale.getDefault())?.matches("/mnt.*/.*sdcard\\d*$".toRegex()) ?: false ||
                        (it.path?.lowercase(Locale.getDefault())?.contains("/media_rw/")) ?: false
            }

            // Flags are written on the shared volume objects, so a volume returned here keeps flag
            // 2 afterwards; a sorted copy is returned, not volumeList itself.
            volumeList.forEach { i -> i.flags = 2 }
            volumeList.sortedWith(VolumePathComparator()).toCollection(ArrayList())
        } else {
            sdcardVolumesCache
        }
    }

    /**
     * Listener used by scanFileSystem; the function passed as init receives this object during
     * construction, so a caller installs its callbacks before any scan event arrives. Fast-scan
     * files that come with a partial block map are held until the rest of their blocks arrive.
     */
    class ScanCallback(init: (ScanCallback) -> Unit, private val fs: FileSystem) : FileSystemListener.Stub() {
        private val fastScanFiles: MutableMap<Long, FastScanFileObject> = HashMap()
        // Block map entries filled so far, by file id.
        private val filled: MutableMap<Long, Int> = HashMap()
        private var progressCallback: (Int, String?) -> Unit = NoopProgressCallback()
        private var fileCallback: (FileObject) -> Unit = NoopFileCallback()
        private var errorHandler: (Int, String?) -> Unit = ErrorThrower()

        /**
         * Exposes whichever error handler is current, so scanFileSystem reports a failure through
         * the caller's callback or through the throwing default.
         */
        val errorCallback: (Int, String?) -> Unit
            get() = errorHandler

        /**
         * Only fast-scan objects with a non-null map are kept: the first offset entries of map are
         * copied into a fresh BlockMap built from mode, and offset is recorded as the count filled
         * so far. Anything else is ignored here and not passed on.
         */
        override fun onFileFoundWithBlocks(file: FileObject?, mode: Int, map: LongArray?, offset: Int) {
            if (file is FastScanFileObject) {
                val f = file
                val m = map
                if (m != null) {
                    f.blockMap = FastScanFileObject.BlockMap(mode)
                    filled[f.id] = offset
                    f.blockMap?.let { System.arraycopy(m, 0, it.blocks, 0, offset) }
                    fastScanFiles[f.id] = f
                }
            }
        }

        /**
         * Copies plus entries of actual into the map starting at index block and adds plus to the
         * filled count; once that count equals the map length, the file is forgotten and passed to
         * the file callback. Files never announced through onFileFoundWithBlocks are ignored.
         */
        override fun onFileBlocks(file: FileObject?, block: Int, actual: LongArray?, plus: Int) {
            file?.let { f ->
                actual?.let { a ->
                    fastScanFiles[f.id]?.let { i ->
                        i.blockMap?.let { System.arraycopy(a, 0, it.blocks, block, plus) }
                        val n = (filled[f.id] ?: 0) + plus
                        filled[f.id] = n
                        if (n == (i.blockMap?.blocks?.size ?: 0)) {
                            fastScanFiles.remove(f.id)
                            filled.remove(f.id)
                            notifyFile(i)
                        }
                    }
                }
            }
        }

        /**
         * Files reported whole get their device set to the scanned file system before being passed
         * on; files completed from block slices skip this step.
         */
        override fun onFileFound(file: FileObject?) {
            if (file != null) {
                file.device = fs
                notifyFile(file)
            }
        }

        fun setFileCallback(c: (FileObject) -> Unit) {
            fileCallback = c
        }

        fun setProgressCallback(c: (Int, String?) -> Unit) {
            progressCallback = c
        }

        fun setErrorCallback(c: (Int, String?) -> Unit) {
            errorHandler = c
        }

        fun notifyFile(file: FileObject) {
            fileCallback(file)
        }

        override fun onError(cat: Int, msg: String?) {
            errorHandler(cat, msg)
        }

        override fun onProgress(cat: Int, msg: String?) {
            progressCallback(cat, msg)
        }

        /**
         * Placed after the field initializers, so the no-op and throwing defaults already exist
         * when the caller's function replaces them.
         */
        init {
            init(this)
        }

        private class NoopFileCallback : (FileObject) -> Unit {
            override fun invoke(p1: FileObject) {
            }
        }

        private class NoopProgressCallback : (Int, String?) -> Unit {
            override fun invoke(p1: Int, p2: String?) {
            }
        }

        /**
         * Default error handler, in place until a caller sets its own: it throws, with only the
         * category number in the message.
         */
        private class ErrorThrower : (Int, String?) -> Unit {
            override fun invoke(p1: Int, p2: String?) {
                throw RuntimeException("Error: $p1")
            }
        }
    }

    /**
     * Scans the file system and collects the found files.
     */
    fun scanAndCollect(fs: FileSystem, fastScan: Boolean, deepScan: Boolean, deepScanRec: Boolean,
                       typeOrdinals: IntArray, progress: (Int, String?) -> Unit): MessageHolder {
        // Returns the holder that collects the last error message, or a holder built with false if
        // anything thrown escapes; the throwable is logged and not rethrown.
        return try {
            // Cleared on the handler thread, after any adds still queued from an earlier scan.
            handler.post {
                fileList.clear()
                for (i in 0 until files.size()) {
                    files.valueAt(i).clear()
                }
            }

            // Cleared on the calling thread at once, unlike the lists above, so files from the new
            // scan are checked against an empty set.
            processedFileIds.clear()

            val holder = MessageHolder(true, null, false)

            // Scan could be aborted
            if (scanAborted) {
                // An abort requested before this point returns the fresh holder without starting
                // either scan; the clearing already posted still runs.
                return holder
            }

            // Each file is handled on the handler thread, and flags is set to its index in
            // fileList, so getFile(file.flags) returns it again. Example: with 3 files already
            // collected, the next one gets flags 3. It always goes into list 0, and also into its
            // category's list when that category is non-zero and has a list.
            val dispatcher = handler.createDispatcher<FileObject>(0) { file ->
                file.device = fs
                file.flags = fileList.size
                fileList.add(file)

                files[0]?.addItem(file)
                if (file.fileType.category != 0) {
                    files[file.fileType.category]?.addItem(file)
                }
            }

            val listener = object : FileSystemListener.Stub() {
                // Fast-scan objects still waiting for the rest of their block map, by id, and the
                // number of map entries filled so far for each.
                private val blockMap: MutableMap<Long, FastScanFileObject> = HashMap()
                private val filled: MutableMap<Long, Int> = HashMap()

                override fun onFileFoundWithBlocks(file: FileObject?, mode: Int, map: LongArray?, offset: Int) {
                    if (file is FastScanFileObject) {
                        val f = file
                        val m = map
                        if (m != null) {
                            f.blockMap = FastScanFileObject.BlockMap(mode)
                            filled[f.id] = offset
                            f.blockMap?.let { System.arraycopy(m, 0, it.blocks, 0, offset) }
                            blockMap[f.id] = f
                        }
                    }
                }

                override fun onFileBlocks(file: FileObject?, block: Int, actual: LongArray?, plus: Int) {
                    file?.let { f ->
                        actual?.let { a ->
                            blockMap[f.id]?.let { i ->
                                i.blockMap?.let { System.arraycopy(a, 0, it.blocks, block, plus) }
                                val n = (filled[f.id] ?: 0) + plus
                                filled[f.id] = n
                                // filled counts the block entries filled so far, and the file is
                                // sent only once that count equals the map length. Example: 10
                                // blocks, the first slice copies 4 (4), the next adds 6 (10), and
                                // the file is sent.
                                if (n == (i.blockMap?.blocks?.size ?: 0)) {
                                    blockMap.remove(f.id)
                                    filled.remove(f.id)
                                    notifyFile(i)
                                }
                            }
                        }
                    }
                }

                override fun onFileFound(file: FileObject?) = notifyFile(file)

                // Drops files whose id is already recorded. Only fast-scan objects are recorded,
                // so a repeated fast-scan id is posted once, while other objects are posted each
                // time they are reported. Posting hands the file to the dispatcher, so it reaches
                // the lists later, on the handler thread.
                fun notifyFile(file: FileObject?) {
                    file?.let {
                        if (!processedFileIds.contains(it.id)) {
                            if (file is FastScanFileObject) {
                                processedFileIds.add(file.id)
                            }

                            dispatcher.post(it)
                        }
                    }
                }

                // Each error replaces the holder's message, so the returned holder carries the
                // last one reported; the scan itself is not stopped here.
                override fun onError(cat: Int, msg: String?) = holder.setMessage(msg)

                override fun onProgress(cat: Int, msg: String?) {
                    // The caller's progress function runs on the UI thread, not on the thread
                    // delivering the event.
                    Ex.threads.submitUi { progress(cat, msg) }
                }
            }

            // The fast scan runs first when asked for; the abort flag is checked between the two
            // scans, so a cancel during the fast scan skips the deep scan.
            if (fastScan) {
                fs.performFastScan(listener)
            }

            // Scan was aborted
            if (scanAborted)
                return holder

            if (deepScan) {
                // deepScanRec is passed as flag value 512, otherwise 0, along with the requested
                // type ordinals.
                val recFlag = if (deepScanRec) 512 else 0
                fs.performDeepScan(listener, recFlag, typeOrdinals)
            }

            holder
        } catch (e: Throwable) {
            TinyLog.errorWithThrowable("Error", e)
            MessageHolder(false, null, false)
        }
    }

    fun openFileSystem(volume: StorageVolume, deepScanListen: Boolean = false): FileSystem? {
        // A newly opened file system starts with the abort flag reset
        scanAborted = false
        // Only a non-null file system is remembered, so cancelScan and Fuse.unmount reach each one
        // opened here until unmount clears the list.
        val fileSystem = client.openFileSystem(volume, deepScanListen)
        if (fileSystem != null)
            openFileSystems.add(fileSystem)
        return fileSystem
    }

    fun cancelScan() {
        // Sets the flag at once, which scanAndCollect reads only before and between its scans.
        // Then, on a cached worker thread, every open file system is asked to abort both kinds of
        // scan; exceptions are swallowed one file system at a time, so one failure does not stop
        // the rest.
        scanAborted = true
        Ex.threads.submitCached {
            openFileSystems.forEach {
                try {
                    it.abortFastScan()
                    it.abortDeepScan()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Readies the scanner for a new scan: no abort pending and no files of an earlier one.
     */
    fun prepareScan() {
        // Unlike scanAndCollect, this clears the lists directly on the calling thread.
        scanAborted = false
        processedFileIds.clear()
        clearFiles()
    }

    /**
     * The found files' mount: each open file system serves its own, and closing it unmounts it.
     */
    inner class Fuse {
        /**
         * Closes each open file system, ignoring any exception so the rest still get closed, then
         * forgets all of them; cancelScan reaches none until openFileSystem adds more.
         */
        fun unmount() {
            openFileSystems.forEach {
                try {
                    it.close()
                } catch (e: Exception) {
                }
            }
            openFileSystems.clear()
        }
    }

    val fuse = Fuse()

    /**
     * Empties fileList and each category list on the calling thread.
     */
    fun clearFiles() {
        fileList.clear()
        for (i in 0 until files.size()) {
            files.valueAt(i).clear()
        }
    }

    /**
     * Any index outside fileList, negative ones included, yields null instead of an exception.
     */
    fun getFile(index: Int): FileObject? {
        return try {
            fileList[index]
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    private fun findMountPoint(): File? {
        // getSdcardVolumes is built again for each index. A volume's own path is returned if it is
        // writable through its parents; otherwise /storage plus its last path part is tried.
        // Example: /mnt/media_rw/ABCD falls back to /storage/ABCD. Returns null if no candidate is
        // writable.
        for (i in getSdcardVolumes().indices) {
            val path = getSdcardVolumes()[i].path
            LogKt.logDebug("FileSystemScanner", "Found mount $path", null)
            if (path != null) {
                val dir = File(path)
                if (FileKt.canWriteThroughParents(dir)) {
                    LogKt.logDebug("FileSystemScanner", "Found mount $path", null)
                    return dir
                }

                val otherDir = File("/storage/" + dir.name)
                if (FileKt.canWriteThroughParents(otherDir)) {
                    return otherDir
                }
            }
        }
        return null
    }

    @Throws(RemoteException::class)
    fun getSaveDirectory(f: FileObject, dataVolume: StorageVolume?): String {
        // A data volume is recognised by flag 1, which the dataVolume getter sets. For such a
        // volume, a writable sdcard mount comes first, then the external storage directory if the
        // file's device says it could write there, then /mnt/sdcard/Undeleter. For any other
        // volume, or null, /mnt/sdcard/Undeleter comes first and the external storage directory is
        // the fallback.
        return if (dataVolume?.flags == 1) {
            val listOfDataVolumes = getSdcardVolumes()
            if (listOfDataVolumes.isNotEmpty()) {
                val mountDir = findMountPoint()
                if (mountDir != null) {
                    return trimSlashes(mountDir.absolutePath ?: "/mnt/sdcard") + "/Undeleter"
                }
            }

            // Could not get real sdcard, return natural external
            val out: String = Environment.getExternalStorageDirectory()
                    ?.absolutePath + "/Undeleter"
            // The test is made on the external storage path, and that same path, with /mnt/sdcard
            // if it is null, is what gets returned.
            if (f.device.canPossiblyWrite(out)) {
                LogKt.logDebug("FileSystemScanner", "Can possibly write to $out", null)
                (Environment.getExternalStorageDirectory()?.absolutePath ?: "/mnt/sdcard") + "/Undeleter"

            } else "/mnt/sdcard/Undeleter"

        } else if (f.device.canPossiblyWrite("/mnt/sdcard/Undeleter")) {
            "/mnt/sdcard/Undeleter"

        } else (Environment.getExternalStorageDirectory()?.absolutePath ?: "/mnt/sdcard") + "/Undeleter"
    }


    /**
     * Unlike scanAndCollect, this neither clears the lists nor checks the abort flag; events go
     * straight to the callbacks that the handler function installs.
     */
    fun scanFileSystem(fs: FileSystem, fastScan: Boolean, deepScan: Boolean, deepScanRec: Boolean,
                       typeOrdinals: IntArray, handler: (ScanCallback) -> Unit) {
        val callback = ScanCallback(handler, fs)
        try {
            if (fastScan) {
                fs.performFastScan(callback)
            }

            if (deepScan) {
                val recFlag = if (deepScanRec) 512 else 0
                fs.performDeepScan(callback, recFlag, typeOrdinals)
            }
        } catch (e: Throwable) {
            // Anything thrown by either scan is sent to the current error callback with category 0
            // and the throwable's message.
            callback.errorCallback(0, e.message)
        }
        // Afterwards all three callbacks are replaced by no-ops, so events delivered after the
        // scans return are dropped.
        callback.setProgressCallback { _, _ -> }
        callback.setFileCallback { }
        callback.setErrorCallback { _, _ -> }
    }

    // Trims the string and drops its leading slashes.
    fun trimSlashes(s: String?): String {
        // Example: "  //a/b " is trimmed to "//a/b", the first non-slash is at index 2, and "a/b"
        // is returned. Null or blank input gives an empty string.
        return s?.trim()?.let {
            var res = ""
            for (n in it.indices) {
                if (it[n] != '/') {
                    res = it.substring(n).trim()
                    break
                }
            }

            // Empty if the string held only slashes
            res

        }
                ?: ""
    }

    // Re-sort convenience method
    fun refreshFileLists() {
        // Posts the comparator currently chosen in Preferences; the re-sort itself runs on the
        // handler thread through sortDispatcher.
        sortDispatcher.post(Preferences.instance.comparator)
    }

    fun applySortComparator() {
        // Leaves the sort order alone: each list's filters are rebuilt from Preferences and the
        // list is refreshed on the handler thread.
        handler.post {
            for (i in 0 until files.size()) {
                val fl = files.valueAt(i)
                // Cleared first, so calling this again does not stack duplicate filters.
                fl.filters.clear()
                if (!Preferences.instance.isFeatureEnabled) {
                    // Unless files that aren't deleted are to be shown: keeps files whose extra
                    // (block status) is 0.
                    fl.filters.add(EmptyFileFilter())
                }
                if (Preferences.instance.lastRunTime > 0) {
                    // The minimum size, when set: keeps files larger than that.
                    fl.filters.add(LargeFileFilter())
                }
                fl.refresh(handler)
            }
        }
    }

    fun saveFile(fileObject: FileObject, outFile: File, abort: AtomicBoolean, progress: ProgressPanel,
                 showPercent: Boolean = true): Boolean {
        // An abort that is already set counts as success, and nothing is written.
        if (abort.get()) {
            return true
        }
        // Progress is reset on the UI thread before the copy starts.
        Ex.threads.submitUi {
            if (showPercent) progress.setContent("0%")
            val info = Ex.getString(R.string.restoring_file, outFile.name)
            progress.update(0, info, false)
        }
        try {
            // Reporting the restore event is best effort; any failure is ignored so it cannot stop
            // the save.
            Answers.getInstance().logCustom(CustomEvent("File Restore")
                    .putCustomAttribute("Type", fileObject.fileType.name)
                    .putCustomAttribute("Category", FileType.FileCategoryTabs.getCategoryName(fileObject.fileType.category)))
        } catch (e: Throwable) {
        }
        return try {
            // A direct copy by the app is tried first; only if it returns false is the write
            // handed to the file's device, with FileWriteCallback carrying progress and the abort
            // flag. Any exception from either path makes the result false.
            if (!saveAsApp(fileObject, outFile, abort, progress, showPercent)) {
                LogKt.logDebug("FileSystemScanner", "Failed to write file as normal user, fallback to root", null)
                val size = fileObject.size
                fileObject.device.saveFile(fileObject, outFile.absolutePath,
                        FileWriteCallback(size, progress, showPercent, abort))
            }
            true
        } catch (e: Throwable) {
            TinyLog.errorWithThrowable("saveFile()", e)
            false
        }
    }

    fun saveAsApp(fileObject: FileObject, outFile: File, abort: AtomicBoolean, progress: ProgressPanel,
                  showPercent: Boolean): Boolean {
        return try {
            // A missing parent directory that cannot be created makes this return false, which
            // sends saveFile to the device fallback.
            if (!outFile.parentFile.exists() && !outFile.parentFile.mkdirs()) {
                false
            } else {
                FileOutputStream(outFile).use { stream ->
                    val input: InputStream = fileObject.createStream(fileObject.device)
                    val size = fileObject.size
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    // The starting value comes from percentOf for 0 bytes. Updates are posted only
                    // when the value differs from what the panel already shows, so a buffer that
                    // does not change it posts nothing.
                    val startPercent = NumberKt.percentOf(0L, size).toInt()
                    if (startPercent != progress.progress) {
                        InstanceFactory.post(Runnable { progress.update(startPercent, showPercent) })
                    }
                    if (!abort.get()) {
                        var copied = 0L
                        var read = input.read(buffer)
                        // Copies buffer by buffer until read returns -1. The percentage is taken
                        // after the next read has been issued, and the abort flag is checked after
                        // each buffer; stopping early still closes the stream and returns true.
                        while (read >= 0) {
                            stream.write(buffer, 0, read)
                            copied += read
                            read = input.read(buffer)
                            val current = NumberKt.percentOf(copied, size).toInt()
                            if (current != progress.progress) {
                                InstanceFactory.post(Runnable { progress.update(current, showPercent) })
                            }
                            if (abort.get()) break
                        }
                    }
                }
                true
            }
        } catch (e: Throwable) {
            TinyLog.errorWithThrowable("Failed to save as app", e)
            false
        }
    }

    fun mountFileSystem(fs: FileSystem) {
        // Mounts through /dev/fuse at FS_MOUNT_POINT, passing this app's uid for both id
        // arguments, then blocks the calling thread for four seconds.
        fs.mount("/dev/fuse", FS_MOUNT_POINT, android.os.Process.myUid(), android.os.Process.myUid(), 438)
        Thread.sleep(4000L)
    }

    fun doNothing() {
    }

    class VolumePathComparator : Comparator<StorageVolume> {
        override fun compare(left: StorageVolume, right: StorageVolume): Int {
            // Null paths compare as empty strings, so those volumes sort ahead of all others.
            // Example: null, /mnt/b and /mnt/a sort as null, /mnt/a, /mnt/b.
            val l = if (left.path == null) "" else left.path
            val r = if (right.path == null) "" else right.path

            return l!!.compareTo(r!!)
        }
    }

    private class EmptyFileFilter : FilteredSortedList.ItemFilter<FileObject> {
        override fun test(subject: FileObject): Boolean {
            // Keeps only files whose extra is exactly 0.
            return subject.extra == 0L
        }
    }

    private class LargeFileFilter : FilteredSortedList.ItemFilter<FileObject> {
        override fun test(subject: FileObject): Boolean {
            // The threshold is read from Preferences on each test, and the comparison is strict.
            // Example: with 1024, a 1024-byte file is filtered out and a 1025-byte one is kept.
            return subject.size > Preferences.instance.lastRunTime
        }
    }

    private class FileWriteCallback(private val size: Long,
                                    private val progress: ProgressPanel,
                                    private val showPercent: Boolean,
                                    private val abort: AtomicBoolean) : SaveListener.Stub() {
        /**
         * Posts the percentage for l out of size on each saved block and returns false once abort
         * is set.
         */
        override fun onBlockSaved(l: Long): Boolean {
            val done = NumberKt.percentOf(l, size).toInt()
            InstanceFactory.post(Runnable { progress.update(done, showPercent) })
            return !abort.get()
        }
    }

    companion object {
        var fileIndexName = "file_index"
            private set
        /**
         * One shared scanner per process, created on first use under a lock; every caller going
         * through it shares the lists and open file systems above.
         */
        val inst by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FileSystemScanner() }
    }

}
