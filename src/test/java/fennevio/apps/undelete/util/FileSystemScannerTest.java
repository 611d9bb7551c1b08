/*
 * Lays out nine small files of known types in a raw disk image, each starting on a 4096-byte block
 * boundary with a free block after it, and runs deep scans through the shared FileSystemScanner.
 * The tests check type, size and order of each find, the type filter, finding a file 512 bytes
 * into a block, parcel round trips, and a byte-for-byte restore. Further tests drive pause, resume
 * and abort from a background thread against the simulated clock, and make the same scan calls
 * through binder proxies. makeFiles must run before the files list is read, and image() calls it,
 * so each test builds its image first.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.LayoutInflater;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.DeepScanFileObject;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileSystemListener;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.base.ProgressPanel;
import fennevio.apps.undelete.ui.ScanActivityTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** A deep scan of a disk image through FileSystemScanner and the storage service, and a restore. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemScannerTest {
    /**
     * Block size used both to lay out the image and to read blocks back through readBlock.
     */
    private static final int BS = 4096;
    /**
     * The order must match makeFiles and the image layout, because the tests expect find i to have
     * type TYPES[i] and the size of files.get(i).
     */
    private static final FileType[] TYPES = {FileType.JPG, FileType.PNG, FileType.GIF, FileType.BMP,
            FileType.PDF, FileType.ZIP, FileType.MP3, FileType.WAV, FileType.MP4};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<byte[]> files = new ArrayList<>();

    /** The nine files, in TYPES order. */
    private void makeFiles() throws Exception {
        for (String f : new String[]{"jpg", "png", "gif", "bmp"}) files.add(ScanActivityTest.image(f, 40, 30));
        files.add("%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\r\n".getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("some text, some text, some text".getBytes());
        }
        files.add(zip.toByteArray());
        ByteBuffer mp3 = ByteBuffer.allocate(25 + 417 * 20);
        // The ID3 header is 10 bytes and the TIT2 frame is 15 (4 id + 4 size + 2 flags + 1
        // encoding + "Song"), so the tag ends at byte 25. That is where the first of 20 frame
        // headers goes, each 417 bytes after the last, giving 25 + 417·20 = 8365 bytes in all.
        mp3.put("ID3".getBytes()).put(new byte[]{3, 0, 0, 0, 0, 0, 15});          // ID3v2.3, 15 bytes of frames
        mp3.put("TIT2".getBytes()).putInt(5).putShort((short) 0).put((byte) 0).put("Song".getBytes());
        for (int i = 0; i < 20; i++) mp3.position(25 + 417 * i).put(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
        files.add(mp3.array());
        // 1044 bytes = a 44-byte RIFF/WAVE header plus 1000 data bytes. The RIFF size field is
        // 1044 − 8 = 1036. The format chunk describes PCM, one channel, 8000 samples per second, 8
        // bits.
        ByteBuffer wav = ByteBuffer.allocate(1044).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(1036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(1000);
        files.add(wav.array());
        // Three top-level boxes: ftyp (24 bytes), moov (116 = 8 + a 108-byte mvhd), and mdat (1008
        // = 8-byte header + 1000 zero bytes).
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 116 + 1008);
        mp4.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isommp41".getBytes());
        mp4.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0);
        // mvhd fields in order: creation and modification times, timescale 1000, duration 5000 (5
        // s at that scale), rate 1.0, volume 1.0, then 10 reserved bytes skipped. The identity
        // matrix and 24 skipped bytes follow, then next track id 2, which brings the box to its
        // declared 108 bytes.
        mp4.putInt(0).putInt(0).putInt(1000).putInt(5000).putInt(0x10000).putShort((short) 0x100).position(mp4.position() + 10);
        for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) mp4.putInt(m);
        mp4.position(mp4.position() + 24).putInt(2);
        mp4.putInt(1008).put("mdat".getBytes());
        files.add(mp4.array());
    }

    /** An image of two blocks of other data, then each file at a block start with a free block after it. */
    private StorageVolume image(byte[] sectorAligned) throws Exception {
        makeFiles();
        File image = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            // Two blocks of filler that matches none of the file signatures come first, so no find
            // can start at offset 0.
            byte[] other = new byte[2 * BS];
            Arrays.fill(other, (byte) 0x5a);
            f.write(other);
            for (byte[] b : files) {
                // Rounds the current length up to a block boundary, then skips one more block.
                // After the 8192 filler bytes, the first file goes at 8192 + 4096 = 12288.
                f.seek((f.length() + BS - 1) / BS * BS + BS);
                f.write(b);
            }
            if (sectorAligned != null) {
                // The optional extra file starts 512 bytes into a block, so only a scan that steps
                // by sector, not by block, can find it.
                f.seek((f.length() + BS - 1) / BS * BS + BS + 512);
                f.write(sectorAligned);
            }
            // Pads to a block boundary plus two more blocks, so the last file is followed by free
            // space.
            f.setLength((f.length() + BS - 1) / BS * BS + 2 * BS);
        }
        return new StorageVolume(image.getPath(), null, "raw");
    }

    @Test
    public void deepScanFindsEachFileAndRestoresIt() throws Exception {
        // An extra PNG is placed off a block start; the first, block-step scan is expected not to
        // see it.
        StorageVolume volume = image(ScanActivityTest.image("png", 40, 30));
        FileSystemScanner scanner = FileSystemScanner.Companion.getInst();
        FileSystem fs = scanner.openFileSystem(volume, false);

        int[] all = new int[TYPES.length];
        for (int i = 0; i < TYPES.length; i++) all[i] = TYPES[i].ordinal();
        scanner.scanAndCollect(fs, false, true, false, all, (p, m) -> Unit.INSTANCE);
        List<FileObject> found = settle(scanner);
        StringBuilder names = new StringBuilder();
        for (FileObject o : found) names.append(o.getFileType()).append(':').append(o.getSize()).append(' ');
        // The failure message lists each find's type and size, so a missing or extra find can be
        // spotted at once.
        assertEquals(names.toString(), TYPES.length, found.size());
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(TYPES[i], found.get(i).getFileType());
            assertEquals(TYPES[i] + " size", files.get(i).length, found.get(i).getSize());
            // Flags are checked against the find's position i in scan order.
            assertEquals(i, found.get(i).getFlags());
        }

        // the file-type filter, and the 512-byte sector step that finds the PNG off a block start
        scanner.scanAndCollect(fs, false, true, true, new int[]{FileType.PNG.ordinal()}, (p, m) -> Unit.INSTANCE);
        found = settle(scanner);
        assertEquals(2, found.size());
        assertEquals(FileType.PNG, found.get(1).getFileType());
        assertEquals(512, ((DeepScanFileObject) found.get(1)).getIndex());
        // written as a parcelable and read back through its own class, the find stays whole
        DeepScanFileObject back = parcelled((DeepScanFileObject) found.get(1));
        assertEquals(512, back.getIndex());
        assertEquals(found.get(1).getStartBlock(), back.getStartBlock());
        assertEquals(files.get(1).length, back.getSize());
        assertEquals(FileType.PNG, back.getFileType());

        // restore, byte for byte: the PNG that starts 512 bytes into its block
        File out = new File(tmp.getRoot(), "restored/picture.png");
        ProgressPanel panel = new ProgressPanel(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.progress_scan_progress, null), null);
        assertTrue(scanner.saveFile(found.get(1), out, new AtomicBoolean(false), panel, false));
        assertArrayEquals(files.get(1), Files.readAllBytes(out.toPath()));
    }

    static <T extends FileObject> T parcelled(T o) {
        // writeParcelable writes the class name before the data. The position is reset to 0 so the
        // read starts at the beginning rather than after what was just written. Reading with
        // FileObject's class loader checks that each subclass rebuilds itself from the parcel.
        Parcel p = Parcel.obtain();
        p.writeParcelable(o, 0);
        p.setDataPosition(0);
        return p.readParcelable(FileObject.class.getClassLoader());
    }

    private static List<FileObject> settle(FileSystemScanner scanner) throws InterruptedException {
        // Same settling rule as the fast-scan helper, but with up to 100 × 100 ms for the longer
        // deep scan.
        int last = -1;
        for (int i = 0; i < 100 && last != scanner.getFileList().size(); i++) {
            last = scanner.getFileList().size();
            Thread.sleep(100);
        }
        return new ArrayList<>(scanner.getFileList());
    }

    @Test
    public void deepScanPausesResumesAndAborts() throws Exception {
        StorageVolume volume = image(null);
        FileSystem fs = FileSystemScanner.Companion.getInst().openFileSystem(volume, false);
        List<FileObject> found = Collections.synchronizedList(new ArrayList<>());
        List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
        FileSystemListener listener = collector(found, progress);

        // The scan is paused before it starts, so it must block at the first block with nothing
        // found while the thread stays alive.
        fs.pauseScan();
        // Exceptions are swallowed so the thread just ends; the assertions that follow check only
        // its state and what was found.
        Thread scan = new Thread(() -> { try { fs.performDeepScan(listener, 0, null); } catch (Exception ignored) {} });
        scan.start();
        Thread.sleep(300);
        assertTrue(fs.isPaused());
        assertTrue(scan.isAlive());
        assertTrue(found.isEmpty());
        fs.resumeScan();
        // progress is reported at most every 60 ms of the (here simulated) clock
        for (long end = System.nanoTime() + 20_000_000_000L; scan.isAlive() && System.nanoTime() < end; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(1);
        }
        assertFalse(scan.isAlive());
        assertEquals(TYPES.length, found.size());
        assertTrue(progress.toString(), Collections.max(progress) > 8000);     // percent * 100

        // aborted while paused at the first block: nothing further is read
        found.clear();
        fs.pauseScan();
        scan = new Thread(() -> { try { fs.performDeepScan(listener, 0, null); } catch (Exception ignored) {} });
        scan.start();
        Thread.sleep(300);
        fs.abortDeepScan();
        fs.resumeScan();
        scan.join(5000);
        assertFalse(scan.isAlive());
        assertTrue(found.toString(), found.isEmpty());

        // the next scan is not cut short by that abort
        fs.performDeepScan(listener, 0, null);
        assertEquals(TYPES.length, found.size());

        // aborted while paused, with no resume: the scan ends all the same
        fs.pauseScan();
        scan = new Thread(() -> { try { fs.performDeepScan(listener, 0, null); } catch (Exception ignored) {} });
        scan.start();
        Thread.sleep(300);
        fs.abortDeepScan();
        scan.join(5000);
        // Whether the thread is still alive is recorded before resumeScan, so the resume cannot be
        // what ends the scan. Resuming before the assertion frees a stuck thread either way.
        boolean stuck = scan.isAlive();
        fs.resumeScan();
        assertFalse(stuck);
    }

    static FileSystemListener collector(List<FileObject> found, List<Integer> progress) {
        // Only finds and progress values are recorded; the error and block-list callbacks are
        // ignored.
        return new FileSystemListener.Stub() {
            public void onProgress(int p, String message) { progress.add(p); }
            public void onError(int code, String message) {}
            public void onFileFound(FileObject file) { found.add(file); }
            public void onFileFoundWithBlocks(FileObject file, int blocksCount, long[] blocks, int count) {}
            public void onFileBlocks(FileObject file, int offset, long[] blocks, int count) {}
        };
    }

    /** A binder of this process that only transacts, as one of another process would. */
    static IBinder remote(IBinder local) {
        // The anonymous Binder has no local interface attached, so asInterface wraps it in a
        // proxy. Every call then goes through Parcels and transact, as across processes.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void deepScanThroughBinderProxies() throws Exception {
        FileSystem local = FileSystemScanner.Companion.getInst().openFileSystem(image(null), false);
        FileSystem fs = FileSystem.FileSystemStub.asInterface(remote(local.asBinder()));
        List<FileObject> found = new ArrayList<>();
        // The listener is wrapped the same way, so each callback from the scan also crosses a
        // binder transaction.
        fs.performDeepScan(FileSystemListener.Stub.asInterface(remote(collector(found, new ArrayList<>()).asBinder())), 0, null);
        assertEquals(TYPES.length, found.size());
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(TYPES[i], found.get(i).getFileType());
            assertEquals(files.get(i).length, found.get(i).getSize());
        }
        byte[] viaProxy = new byte[BS], direct = new byte[BS];
        long block = found.get(0).getStartBlock();
        // The same block read through the proxy and directly must give identical bytes, so the
        // buffer contents survive the transaction.
        assertTrue(fs.readBlock(block, viaProxy));
        assertTrue(local.readBlock(block, direct));
        assertArrayEquals(direct, viaProxy);
        // The block at index getBlocksCount() is one past the last block, and the read reports
        // false.
        assertFalse(fs.readBlock(fs.getBlocksCount(), viaProxy));
    }
}
