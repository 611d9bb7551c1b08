/*
 * Scans one storage volume for recoverable files through a native file-system backend and then
 * saves or mounts what it finds. Both scans first call initialize, which runs the subclass's
 * onInitialize at most once successfully. The fast scan collects inode hits from scanInodes,
 * enumerates and sorts each successful hit's blocks, and reports them in slices. The deep scan
 * reads every block and tries the filtered analyzers at fixed offsets in each block. Two abort
 * flags and a shared pause latch let other threads stop or hold the scans, and the pause latch is
 * consulted only by the deep scan loop.
 */
package fennevio.apps.undelete.storage.base;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Pair;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.DeepScanFileObject;
import fennevio.apps.undelete.storage.FastScanFileObject;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystemListener;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.SaveListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.AmrAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.AndroidCallLogsAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.AndroidMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.BmpAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.FileAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.FlacAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.GifAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.JpgAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.MkvAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.Mp3Analyzer;
import fennevio.apps.undelete.storage.deep.analyzers.Mp4Analyzer;
import fennevio.apps.undelete.storage.deep.analyzers.OggAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.PdfAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.PngAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.RiffAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.SQLiteAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ViberMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.WhatsAppMessagesAnalyzer;
import fennevio.apps.undelete.storage.deep.analyzers.ZipAnalyzer;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;
import fennevio.apps.undelete.storage.FileSystem.FileSystemStub;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Cacheable;
import tiny.lib.misc.annotation.marker.ClassMarker;
import tiny.lib.misc.annotation.marker.Threadsafe;
import tiny.lib.misc.util.collections.ClassStack;
import tiny.lib.natives.FileNativeUtils;
import tiny.lib.natives.NativeUtils;

/**
 * Abstract base whose subclasses supply onInitialize; it owns the native backend, the volume, the
 * analyzer list, the abort flags, the pause latch and the last mount point, all shared by the
 * scan, save and mount methods below.
 */
@ClassMarker
@Cacheable
@Threadsafe
public abstract class FileSystemImplBase extends FileSystemStub {
    /**
     * Latch that the scan loops wait on while the scan is paused.
     */
    private final AtomicReference<CountDownLatch> pauseLatch = new AtomicReference<>();
    /**
     * Native backend that every scan, block read, mount and unmount delegates to.
     */
    protected final NativeFileSystem fs;
    protected final Context context;
    /**
     * Log tag, also used in the name of each mount thread.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Becomes true only after onInitialize succeeds, and is read and written only inside the
     * synchronized initialize.
     */
    private boolean initialized;
    /**
     * Set by mount before its thread starts; close unmounts it and getMountPoint returns it, so it
     * is null until mount is first called.
     */
    private String lastMountPoint;
    /**
     * The slice size for {@link fennevio.apps.undelete.storage.FastScanFileObject.BlockMap}.
     */
    private static final int SLICE_SIZE = 10000;

    /**
     * Returned unchanged by getVolume.
     */
    private final StorageVolume volume;

    /**
     * Order matters: at each offset the deep scan tries the accepted analyzers in this order and
     * stops at the first whose detected type is dropped or whose data validates, so an earlier
     * analyzer wins over a later one.
     */
    private FileAnalyzer[] mAnalyzers;

    /**
     * Both flags are cleared at the start of their own scan, so an abort requested before a scan
     * begins has no effect on it.
     */
    private final AtomicBoolean fastAbort = new AtomicBoolean(false);
    private final AtomicBoolean deepAbort = new AtomicBoolean(false);

    /**
     * Instantiates a new Base file system impl.
     *  @param context   the context
     * @param fs        the fs
     * @param storageVolume the volume
     */
    public FileSystemImplBase(final Context context, final NativeFileSystem fs, final StorageVolume storageVolume) {
        this.fs = fs;
        this.context = context;
        volume = storageVolume;

        // The message and call-log analyzers come after SQLiteAnalyzer, so at an offset where
        // SQLiteAnalyzer detects and validates, they are never reached.
        mAnalyzers = new FileAnalyzer[]{
                new AmrAnalyzer(context),
                new BmpAnalyzer(context),
                new FlacAnalyzer(context),
                new JpgAnalyzer(context),
                new Mp3Analyzer(context),
                new Mp4Analyzer(context),
                new OggAnalyzer(context),
                new PdfAnalyzer(context),
                new PngAnalyzer(context),
                new RiffAnalyzer(context),
                new ZipAnalyzer(context),
                new GifAnalyzer(context),
                new MkvAnalyzer(context),
                new SQLiteAnalyzer(context),
                new AndroidMessagesAnalyzer(context),
                new AndroidCallLogsAnalyzer(context),
                new ViberMessagesAnalyzer(context),
                new WhatsAppMessagesAnalyzer(context)
        };
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Called once to initialize the file system before scanning.
     *
     * @param listener the listener
     * @return the boolean
     * @throws RemoteException the remote exception
     */
    protected abstract boolean onInitialize(final FileSystemListener listener) throws RemoteException;

    @Override
    public void performFastScan(final FileSystemListener listener) throws RemoteException {
        try {
            // The flag is then checked between setup steps and once per node, but not while
            // scanInodes itself runs.
            fastAbort.set(false);
            if (!initialize(listener))
                return;
            if (fastAbort.get())
                return;

            // Recovery requires a journal; without one, error code 2 is reported and the scan
            // ends.
            if (!fs.hasJournal()) {
                listener.onError(2, getContext().getString(R.string.message_fs_failed_read_journal));
                return;
            }
            if (fastAbort.get())
                return;

            final long blocksize = fs.getBlockSize();
            TinyLog.debugWithArgs(TAG, "performFastScan(): block size: %s", blocksize);

            // A value of -1 marks progress as indeterminate while the native inode pass runs.
            listener.onProgress(-1, getContext().getString(R.string.message_scanning_for_files));

            final ArrayList<FastScanFileObject> nodes = new ArrayList<>();
            // The native scan calls back for each hit, and all hits are buffered in memory before
            // any block enumeration starts.
            fs.scanInodes(new NodeListener() {
                @Override
                public void onNodeFound(final int startBlock, final String name, final String path, final int mode, final int status, final long size) {
                    final FastScanFileObject o = new FastScanFileObject();
                    o.setStartBlock(startBlock);
                    o.setName(name);
                    o.setPath(path);
                    o.setSize(size);

                    // Unknown codes map to GenericError, so such nodes are counted for progress
                    // but never reported.
                    o.mode = RecoveryStatus.fromCode(mode);

                    nodes.add(o);

                    TinyLog.debugWithArgs(TAG, "Found file: %s (%s bytes)", name, size);
                }
            }, new ScanProgressListener() {
                private long lastUpdateTime = SystemClock.elapsedRealtime();
                private int lastStage = -1;

                final String pass1Message = context.getString(R.string.message_ext_inode_pass_1);
                final String pass2Message = context.getString(R.string.message_ext_inode_pass_2);
                final String examineMessage = context.getString(R.string.message_ext_inode_examine);

                @Override
                public void onProgress(final long max, final long current, final int stage, final long value) {
                    // Updates within 60 ms of the previous one are dropped unless the stage
                    // changed, which always passes through.
                    if (lastStage == stage && SystemClock.elapsedRealtime() - lastUpdateTime < 60) return;

                    lastUpdateTime = SystemClock.elapsedRealtime();
                    lastStage = stage;

                    // This stage uses a 0 to 100 scale; for example, current 250 of max 1000 gives
                    // 25. When max is -1, -1 is sent.
                    int progress = -1;
                    if (max != -1)
                        progress = Math.round(((float) current / max) * 100);

                    try {
                        // Stage 2 and unknown stages send nothing; stage 3 appends the reported
                        // value to the examine message.
                        switch (stage) {
                            case 1:
                                listener.onProgress(progress, pass1Message);
                                break;
                            case 2:
                            default:
                                break;
                            case 3:
                                listener.onProgress(progress, String.format(Locale.getDefault(), "%s %s", examineMessage, value));
                                break;
                        }
                    } catch (RemoteException e) {
                        TinyLog.warnWithArgThrowable(TAG, "onProgress()", e);
                    }
                }
            });

            listener.onProgress(0, getContext().getString(R.string.message_reading_blocks));

            final int fnCount = nodes.size();
            int fn = 0;
            for (final FileObject node : nodes) {

                if (fastAbort.get()) break;

                final FastScanFileObject fo = ((FastScanFileObject) node);

                // Only nodes with Success status get a block list; others only advance the
                // progress counter.
                if (fo.mode == RecoveryStatus.Success) {

                    // Each pair holds the two values passed to onEnumBlock: the block number and
                    // the second value, which is used as the sort key below.
                    final ClassStack<Pair<Long, Long>> blocks = new ClassStack<Pair<Long, Long>>();
                    fs.enumInodeBlocks((int) fo.getStartBlock(), fo.getSize(), new BlockListener() {
                        @Override
                        public void onEnumBlock(final long block, final long bytes) {
                            try {
                                blocks.add(new Pair<Long, Long>(block, bytes));
                            } catch (Throwable e) {
                                TinyLog.warnWithArgThrowable(TAG, "onEnumBlock()", e);
                            }
                        }
                    });

                    // Blocks are sorted ascending by the second value. Collections.sort is stable,
                    // so pairs with equal keys keep their enumeration order.
                    Collections.sort(blocks, new Comparator<Pair<Long, Long>>() {
                        @Override
                        public int compare(final Pair<Long, Long> o1, final Pair<Long, Long> o2) {
                            if (o1.second < o2.second)
                                return -1;

                            if (o1.second.equals(o2.second))
                                return 0;

                            return 1;
                        }
                    });

                    // Nodes with no blocks or a reported size of zero are logged and skipped.
                    if ((blocks.size() > 0) && (fo.getSize() != 0)) {
                        // The size is capped at the space the blocks can hold; for example, 3
                        // blocks of 4096 bytes and a reported size of 20000 give 12288.
                        if (fo.getSize() > (blocks.size() * blocksize))
                            fo.setSize(blocks.size() * blocksize);

                        fo.blockMap = new FastScanFileObject.BlockMap(blocks.size());

                        int j = 0;
                        for (final Pair<Long, Long> position : blocks) {
                            // The map holds the block numbers in sorted order, and the second
                            // values are dropped.
                            fo.blockMap.blocks[j++] = position.first;
                        }

                        // The type is guessed from the file name alone, because a fast scan does
                        // not inspect content.
                        fo.setFileType(FileType.fromFileName(fo.getName()));

                        reportFastScannedFileFound(listener, fo);

                    } else {
                        TinyLog.debugWithArgs(TAG, "performFastScan(): no blocks for: %s", fo.getName());
                    }
                }

                // Progress here is in hundredths of a percent; for example, node 5 of 20 gives
                // 0.25 × 10000 = 2500. An empty node list skips the loop, so no division by zero
                // occurs.
                final float c = ++fn;
                final float t = fnCount;

                listener.onProgress(Math.round((c / t) * 100 * 100), getContext().getString(R.string.message_reading_blocks));
            }
        } catch (DeadObjectException e) {
            close();
        }

        TinyLog.debugWithArg(TAG, "performFastScan(): done.");
    }

    /**
     * Fast scan found file.
     *
     * @param listener the listener
     * @param file     the file
     * @throws RemoteException the remote exception
     */
    protected void reportFastScannedFileFound(final FileSystemListener listener, final FastScanFileObject file) throws RemoteException {
        // A file without a block map is not reported at all.
        if (file.blockMap != null) {
            // One buffer is reused and overwritten for every slice, and the count argument tells
            // how many entries are valid.
            final long[] sl = new long[SLICE_SIZE];

            // Maps larger than the slice size send the first slice with the total count, then the
            // rest with start indexes. For example, 25000 blocks go as 0–9999, then 10000–19999,
            // then 20000–24999. A map of exactly 10000 blocks takes the else branch and is sent
            // whole.
            if (file.blockMap.blocks.length > SLICE_SIZE) {
                final FastScanFileObject.BlockMap map = file.blockMap;
                // The map is detached before sending, so the file object goes out without it and
                // the blocks travel only in the slices.
                file.blockMap = null;
                int c = map.blocks.length - SLICE_SIZE;

                System.arraycopy(map.blocks, 0, sl, 0, SLICE_SIZE);

                listener.onFileFoundWithBlocks(file, map.blocks.length, sl, SLICE_SIZE);

                while (c > 0) {
                    final int sz = Math.min(SLICE_SIZE, c);
                    System.arraycopy(map.blocks, map.blocks.length - c, sl, 0, sz);
                    listener.onFileBlocks(file, map.blocks.length - c, sl, sz);
                    c -= sz;
                }
            } else {
                listener.onFileFound(file);
            }
        }
    }

    @Override
    public void performDeepScan(final FileSystemListener listener, final int smallestSize, final int[] fileTypeFilters) throws RemoteException {
        // Start time, used only for the final duration log.
        long st = SystemClock.elapsedRealtime();

        deepAbort.set(false);
        if (!initialize(listener))
            return;

        final byte[] buf = new byte[getBlockSize()];
        // Zero or negative sizes fall back to the block size, which gives one probe per block. For
        // example, a block size of 4096 with smallestSize 512 probes offsets 0, 512, …, 3584.
        final int smallestScanSize = (smallestSize == 0) || (smallestSize < 0) ? (int) fs.getBlockSize() : smallestSize;
        // A single candidate is reinitialized at every offset, so found results are reported as
        // copies.
        final DeepScanFileObject o = new DeepScanFileObject(0, 0);
        final long totalBlocks = fs.getBlocksCount();

        long reportT = 0;
        int lastReportedPercent = -1;

        final ArrayList<FileAnalyzer> analyzers = new ArrayList<>();

        // Analyzers whose types all fall outside the filters are excluded for the whole scan.
        for (final FileAnalyzer analyzer : mAnalyzers) {
            if (analyzer.acceptsTypes(fileTypeFilters)) {
                TinyLog.debugWithArgs(TAG, "performDeepScan(): Accepted analyzer: %s: %s",
                        analyzer, Arrays.toString(analyzer.getSupportedTypes()));
                analyzers.add(analyzer);
            }
        }

        o.setDevice(this);

        TinyLog.debugWithArgs(TAG, "performDeepScan(): total blocks: %s", totalBlocks);

        // The abort flag is checked once per block. abortDeepScan also releases the pause latch,
        // so a paused scan wakes up and exits.
        for (long pos = 0; pos < totalBlocks && !deepAbort.get(); pos += 1) {
            // The latch is re-read for every block. A scan waiting on it resumes when resumeScan
            // or a new pauseScan counts it down, and an interrupt ends the scan.
            final CountDownLatch l = pauseLatch.get();
            if (l != null) {
                try {
                    l.await();
                } catch (InterruptedException e) {
                    TinyLog.warnWithArgThrowable(TAG, "performDeepScan()", e);
                    return;
                }
            }

            // The block status is attached as extra only to the probe at offset 0; the other
            // offsets get 0.
            final long fi = fs.getBlockStatus(pos);
            readBlock(pos, buf);

            for (int p = 0; p < buf.length; p += smallestScanSize) {

                o.reinitialize(pos, p);
                o.setExtra(p == 0 ? fi : 0);

                final int c = analyzers.size();

                for (int i = 0; i < c; i++) {
                    try {
                        final FileAnalyzer analyzer = analyzers.get(i);
                        // detectStructure fills in the candidate. A type rejected by the filters
                        // stops the remaining analyzers at this offset, while failed validation
                        // lets the next analyzer try.
                        if (analyzer.detectStructure(o, buf, p)) {
                            if (!analyzer.acceptsType(o.getFileType(), fileTypeFilters)) {
                                TinyLog.debugWithArgs(TAG, "performDeepScan(): Dropped '%s' structure at %s:%s",
                                        o.getFileType(), pos, p);
                                break;
                            }
                            TinyLog.debugWithArgs(TAG, "performDeepScan(): Found '%s' structure at %s:%s",
                                    o.getFileType(), pos, p);
                            if (analyzer.validateData(o, buf, p)) {
                                // A validated hit is reported only if its final type matches the
                                // filters, but the break follows either way.
                                if (o.getFileType().matchesTypeOrdinals(fileTypeFilters)) {
                                    TinyLog.debugWithArgs(TAG, "performDeepScan(): Found '%s' valid data at %s:%s, with size of %s bytes",
                                            o.getFileType(), pos, p, o.getSize());
                                    reportFound(new DeepScanFileObject(o), listener);
                                }
                                break;
                            }
                        }
                    } catch (DeadObjectException e) {
                        close();
                        return;
                    } catch (OutOfMemoryError e) {
                        TinyLog.warnWithArgThrowable(TAG, "performDeepScan(): Fatal Error on analyzer!", e);
                    } catch (Throwable e) {
                        TinyLog.warnWithArgThrowable(TAG, "performDeepScan(): Error on analyzer!", e);
                    }
                }
            }

            // Same hundredths scale as the fast scan; for example, block 500 of 2000 gives 2500.
            // It is sent only when the value changed and more than 60 ms have passed.
            final int currentPercent = Math.round(((float) pos / (float) totalBlocks) * 100 * 100);
            final long currentT = SystemClock.elapsedRealtime();
            if ((lastReportedPercent != currentPercent) && (currentT - reportT > 60)) {
                try {
                    listener.onProgress(currentPercent, getContext().getString(R.string.message_scanning_for_files));
                } catch (DeadObjectException e) {
                    close();
                    return;
                }
                lastReportedPercent = currentPercent;
                reportT = currentT;
            }
        }

        TinyLog.debugWithArgs(TAG, "performDeepScan(): Done, took %s", DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - st) / 1000));
    }

    /**
     * Report found.
     *
     * @param c        the found object
     * @param listener the listener
     */
    private void reportFound(final DeepScanFileObject c, final FileSystemListener listener) throws RemoteException {
        // Null candidates are ignored rather than reported.
        if (c != null) {
            listener.onFileFound(c);
        }
    }

    /**
     * Initialize.
     *
     * @param listener the listener
     * @return the boolean
     * @throws RemoteException the remote exception
     */
    private synchronized boolean initialize(final FileSystemListener listener) throws RemoteException {

        // Because the method is synchronized, concurrent scans do not both run onInitialize. A
        // failed onInitialize leaves the flag false, so the next scan tries again, including the
        // progress message.
        if (!initialized) {
            // Remote side can die at any time, so close and stop if it does
            try {
                listener.onProgress(-1, getContext().getString(R.string.message_initializing));
            } catch (DeadObjectException e) {
                close();
                return false;
            }

            TinyLog.debugWithArg(TAG, "Start initialization");

            if (onInitialize(listener))
                initialized = true;

            TinyLog.debugWithArgs(TAG, "End initialization %s", initialized);
        }

        return initialized;
    }

    @Override
    public void close() throws RemoteException {
        // The mount point recorded by mount is unmounted first, then the native backend is
        // unmounted.
        if (lastMountPoint != null) {
            final int r = GenericFileSystem.umount(lastMountPoint);
            TinyLog.debugWithArgs(TAG, "umount exited with result %s", r);
        }
        fs.unmount();
    }

    @Override
    public void abortFastScan() throws RemoteException {
        // The fast scan notices this only at its next check, which falls between setup steps or
        // between nodes.
        fastAbort.set(true);
    }

    @Override
    public void abortDeepScan() throws RemoteException {
        deepAbort.set(true);
        // Releases a paused deep scan so that it reaches its abort check instead of waiting
        // forever.
        resumeScan();
    }

    @Override
    public boolean readBlock(final long block, final byte[] buf) throws RemoteException {
        return fs.readBlock(block, buf);
    }

    @Override
    public boolean isBlockAllocated(final long block) throws RemoteException {
        // Any positive status counts as allocated; zero and negative values do not.
        return fs.getBlockStatus(block) > 0;
    }

    @Override
    public long getBlocksCount() throws RemoteException {
        return fs.getBlocksCount();
    }

    @Override
    public int getBlockSize() throws RemoteException {
        return (int) fs.getBlockSize();
    }

    @Override
    public StorageVolume getVolume() throws RemoteException {
        return volume;
    }

    @Override
    public void pauseScan() {
        // A fresh latch makes the deep loop wait at its next block. Any earlier latch is released,
        // so a scan already waiting processes one block and then waits on the new latch.
        final CountDownLatch l = pauseLatch.getAndSet(new CountDownLatch(1));
        if (l != null) l.countDown();
    }

    @Override
    public void resumeScan() {
        // Clearing the reference before counting down lets the woken loop find no latch on its
        // next block.
        final CountDownLatch l = pauseLatch.getAndSet(null);
        if (l != null) l.countDown();
    }

    @Override
    public boolean isPaused() {
        // The scan counts as paused while any latch is installed.
        return pauseLatch.get() != null;
    }

    @Override
    public boolean canPossiblyWrite(final String path) throws RemoteException {
        // Walks from the path up through its ancestors and returns true at the first one that
        // exists or reports itself writable. It returns false if none does or if an exception
        // occurs.
        try {
            File f = new File(path);
            while (f != null) {
                if (f.exists()) return true;
                if (f.canWrite()) return true;
                f = f.getParentFile();
            }
        } catch (Exception e) {
            TinyLog.warnWithArgThrowable(TAG, "canPossiblyWrite()", e);
        }

        return false;
    }

    @Override
    public boolean saveFile(final FileObject fo, final String fileName, final SaveListener listener) throws RemoteException {

        OutputStream os = null;

        try {
            long rt = 0L;

            final File outFile = new File(fileName);
            final File outDir = outFile.getParentFile();
            // A missing parent directory is created; if creation fails, the method returns false
            // before any stream is opened.
            if (!outDir.exists() && !outDir.mkdirs()) return false;

            // The device is attached so that the content stream reads its blocks through this
            // instance.
            fo.setDevice(this);

            os = new BufferedOutputStream(new FileOutputStream(outFile));
            final FileContent c = fo.createStream(this);

            long total = 0;
            final byte buf[] = new byte[8192];
            while (true) {
                // A positive count is written out, and zero or a negative count ends the copy
                // successfully.
                final int l = c.read(buf);

                if (l > 0) {
                    os.write(buf, 0, l);
                    total += l;

                    // The listener is consulted at most every 100 ms. If it returns false, the
                    // stream is closed, nulled so finally skips it, the partial file is deleted,
                    // and the method returns false.
                    if (SystemClock.elapsedRealtime() - rt > 100) {
                        rt = SystemClock.elapsedRealtime();
                        if (!listener.onBlockSaved(total)) {
                            // Cancelled: drop the partially written file
                            try {
                                os.close();
                                os = null;
                                outFile.delete();
                            } catch (Exception ignored) {
                            }
                            break;
                        }
                    }
                } else {
                    // The saved file is opened to read and write for all users, and its directory
                    // to full access.
                    NativeUtils.chmodFile(fileName, 0666);
                    NativeUtils.chmodFile(outDir.getAbsolutePath(), 0777);

                    return true;
                }
            }
        } catch (Exception e) {
            TinyLog.warnWithArgThrowable(TAG, "saveFile()", e);

        } finally {
            // Closes the stream on every exit path unless cancellation has already closed it.
            if (os != null)
                try {
                    os.close();
                } catch (Exception ignored) {
                }
        }

        return false;
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(final String fileName) throws RemoteException {
        // A null name yields null. An open failure is logged and rethrown as a bare
        // RemoteException, so the caller does not see the cause.
        if (null != fileName) {
            try {
                TinyLog.debugWithArgs(TAG, "Obtaining file descriptor for %s", fileName);
                final File f = new File(fileName);
                // The descriptor is read-only, and the caller owns it and must close it.
                final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                TinyLog.debugWithArgs(TAG, "Obtained descriptor %s for %s", pfd, fileName);
                return pfd;
            } catch (Exception e) {
                TinyLog.errorWithArgAndThrowable(TAG, "openFileDescriptor", e);
                throw new RemoteException();
            }
        }

        return null;
    }

    @Override
    public void mount(final String fileName,
                      final String mountPoint, final int opt, final int prfd, final int dopt) throws RemoteException {
        // Recorded before the thread starts, so close and getMountPoint see it at once, even while
        // mounting is still under way.
        lastMountPoint = mountPoint;

        // Mounting runs on a new thread and this method returns immediately. The thread unmounts
        // anything left at the point, creates the directory, sets owner 0:0 and mode 0777, and
        // then calls the native mount.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final int r = GenericFileSystem.umount(mountPoint);
                TinyLog.debugWithArgs(TAG, "umount exited with result %s", r);

                final File dir = new File(mountPoint);

                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();

                try {
                    FileNativeUtils.setOwner(dir, 0, 0);
                    FileNativeUtils.setMode(dir, 0777);
                } catch (IOException e) {
                    // A failure to set ownership or mode is only logged, and the mount is still
                    // attempted.
                    TinyLog.errorWithThrowable("Error", e);
                }

                TinyLog.debugWithArgs(TAG, "Starting mount to %s...", mountPoint);

                fs.mount(fileName, mountPoint, opt, prfd, dopt);

                TinyLog.debugWithArg(TAG, "Mound end");
            }
        }, String.format("mountThread-%s-%s", TAG, SystemClock.elapsedRealtime())).start();
    }

    @Override
    public String getMountPoint() throws RemoteException {
        // Returns the last requested mount point, whether or not that mount has finished.
        return lastMountPoint;
    }
}
