/*
 * Builds small ext and FAT disk images with real system tools, deletes files on them, and runs the
 * shared FileSystemScanner over each image. The fastScan helper opens the image, starts a scan,
 * and polls the scanner's file list until it stops growing; it also stores the opened file system
 * and the message holder in fields for later assertions. Found entries are restored through
 * saveFile and compared byte for byte with their sources. The ext4 test also reads its find
 * through a mount, and the FAT tests check that aborting a scan does not break a later one and how
 * a deep scan marks clusters still in use.
 */
package fennevio.apps.undelete.util;

import static fennevio.apps.undelete.storage.ext.ExtFileSystemTest.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FastScanFileObject;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.RecoveryStatus;
import fennevio.apps.undelete.ui.base.MessageHolder;
import fennevio.apps.undelete.ui.base.ProgressPanel;
import fennevio.apps.undelete.ui.ScanActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fast scans of ext and FAT images through FileSystemScanner and the storage service: deleted files by their records. */
@RunWith(RobolectricTestRunner.class)
public class FastScanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A single scanner instance is shared by every call in this class; its file list is what the
     * helpers poll.
     */
    private final FileSystemScanner scanner = FileSystemScanner.Companion.getInst();
    private MessageHolder holder;
    private FileSystem fs;

    /**
     * A fixed seed makes the random content repeatable, so a restored copy can be compared with
     * the source file.
     */
    private File data(String name, int size, int seed) throws Exception {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), b);
        return f;
    }

    /** An ext image whose files are written, then deleted, by the kernel. */
    private File ext(String mkfs, String writeThenDelete) throws Exception {
        File img = new File(tmp.getRoot(), "ext.img"), mnt = tmp.newFolder("mnt");
        // Creates an 8 MiB zero-filled image and formats it quietly (-q), forced onto a regular
        // file (-F), with 1 KiB blocks.
        sh("dd if=/dev/zero of=" + img + " bs=1M count=8 status=none && " + mkfs + " -q -F -b 1024 " + img);
        // The ";" separators let cd /, sync and umount run even if the write-and-delete commands
        // fail; leaving the mount directory first keeps umount from finding it busy.
        sh("mount -o loop " + img + " " + mnt + " && cd " + mnt + " && " + writeThenDelete + "; cd /; sync; umount " + mnt);
        return img;
    }

    private List<FileObject> fastScan(File image, String fileSystem) throws Exception {
        // The opened file system is kept in a field, because the ext4 test later mounts it and the
        // FAT test calls abortFastScan and performFastScan on it.
        fs = scanner.openFileSystem(new StorageVolume(image.getPath(), null, fileSystem), false);
        holder = scanner.scanAndCollect(fs, true, false, false, new int[0], (p, m) -> Unit.INSTANCE);
        // The scan runs in the background. The loop waits up to 30 × 100 ms, stopping once two
        // reads in a row give the same size. For example, sizes 0, 1, 1 stop it on the third
        // check.
        int last = -1;
        for (int i = 0; i < 30 && last != scanner.getFileList().size(); i++) {
            last = scanner.getFileList().size();
            Thread.sleep(100);
        }
        // A copy is returned so that a later scan, which changes the scanner's list, cannot change
        // what the test holds.
        return new ArrayList<>(scanner.getFileList());
    }

    private void assertRestores(FileObject found, File original) throws Exception {
        assertEquals(RecoveryStatus.Success, ((FastScanFileObject) found).mode);
        assertEquals(original.length(), found.getSize());
        File out = new File(tmp.getRoot(), "restored/" + found.getName());
        // saveFile needs a ProgressPanel, so one is built on a view inflated from the app's
        // progress layout.
        ProgressPanel panel = new ProgressPanel(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.progress_scan_progress, null), null);
        assertTrue(scanner.saveFile(found, out, new AtomicBoolean(false), panel, false));
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void ext4DeletedFileComesBackThroughTheJournalAndTheMount() throws Exception {
        File a = data("a.bin", 50000, 1);
        // The copy is flushed and a second passes before rm, so the file is written to disk before
        // it is deleted; keep.txt stays as a file that is not deleted.
        File img = ext("mkfs.ext4", "mkdir sub && cp " + a + " sub/a.bin && echo keep > keep.txt && sync && sleep 1 && rm sub/a.bin && sync");
        List<FileObject> found = fastScan(img, "ext4");
        assertEquals(1, found.size()); // keep.txt still stands: not listed
        assertEquals("a.bin", found.get(0).getName());
        assertRestores(found.get(0), a);
        // written as a parcelable and read back through its own class, the find stays whole
        FastScanFileObject back = FileSystemScannerTest.parcelled((FastScanFileObject) found.get(0));
        assertEquals("a.bin", back.getName());
        assertEquals(RecoveryStatus.Success, back.mode);
        assertArrayEquals(((FastScanFileObject) found.get(0)).blockMap.blocks, back.blockMap.blocks);

        // the fast find, "1:<inode>:0:<size>", served by the mount
        String mountPoint = FoundFilesMountTest.mount(scanner, fs);
        // The finally block closes the mount even when the read comparison fails.
        try {
            assertArrayEquals(Files.readAllBytes(a.toPath()), FoundFilesMountTest.read(found.get(0)));
        } finally {
            FoundFilesMountTest.close(fs, mountPoint);
        }
    }

    @Test
    public void ext2WithoutJournalIsRefused() throws Exception {
        File img = ext("mkfs.ext2", "echo gone > a.txt && sync && rm a.txt && sync");
        // With no journal the fast scan finds nothing, and the holder returned by scanAndCollect
        // carries the journal-read failure message.
        assertTrue(fastScan(img, "ext2").isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_fs_failed_read_journal), holder.getMessage());
    }

    @Test
    public void fatDeletedFileComesBackByItsLongNameAndReusedClustersAreLeftOut() throws Exception {
        File a = data("a.bin", 30000, 2), b = data("b.bin", 20000, 3);
        // i is the " -i <image> " argument that every mtools command needs to work on the image
        // file.
        String img = new File(tmp.getRoot(), "fat.img").getPath(), i = " -i " + img + " ";
        // b's clusters go to c once b is deleted; then the long-named file is deleted with its clusters free
        sh("dd if=/dev/zero of=" + img + " bs=1M count=2 status=none && mkfs.vfat " + img + " >/dev/null && mmd" + i + "::/other"
                + " && mcopy" + i + a + " '::/A long name.bin' && mcopy" + i + b + " ::/b.bin && mdel" + i + "::/b.bin"
                + " && mcopy" + i + b + " ::/other/c.bin && mdel" + i + "'::/A long name.bin'");
        List<FileObject> found = fastScan(new File(img), "vfat");
        assertEquals(1, found.size());
        assertEquals("A long name.bin", found.get(0).getName());
        assertRestores(found.get(0), a);

        // an abort does not cut the next fast scan short
        fs.abortFastScan();
        List<FileObject> again = new ArrayList<>();
        // performFastScan is called directly on the file system with a collector, instead of
        // through the scanner, and must again report the one deleted file.
        fs.performFastScan(FileSystemScannerTest.collector(again, new ArrayList<>()));
        assertEquals(1, again.size());
    }

    @Test
    public void fatDeepScanTellsPresentFilesFromDeletedOnesByTheAllocationTable() throws Exception {
        File jpg = tmp.newFile("p.jpg");
        Files.write(jpg.toPath(), ScanActivityTest.image("jpg", 40, 30));
        String img = new File(tmp.getRoot(), "fat.img").getPath(), i = " -i " + img + " ";
        // keep.jpg stays on the image while gone.jpg, a copy of the same picture, is deleted, so
        // the scan finds two matching JPEGs.
        sh("dd if=/dev/zero of=" + img + " bs=1M count=2 status=none && mkfs.vfat " + img + " >/dev/null && mcopy" + i + jpg
                + " ::/keep.jpg && mcopy" + i + jpg + " ::/gone.jpg && mdel" + i + "::/gone.jpg");
        fs = scanner.openFileSystem(new StorageVolume(img, null, "vfat"), false);
        // Only the JPG type is requested, and the flags select a deep scan instead of the fast
        // scan used in fastScan.
        scanner.scanAndCollect(fs, false, true, false, new int[]{FileType.JPG.ordinal()}, (p, m) -> Unit.INSTANCE);
        // Waits up to 50 × 100 ms until both pictures are listed; the assertions below rely on
        // keep.jpg coming first in the list.
        for (int n = 0; n < 50 && scanner.getFileList().size() < 2; n++) Thread.sleep(100);
        assertEquals(2, scanner.getFileList().size());
        assertEquals(1, scanner.getFileList().get(0).getExtra());   // keep.jpg's clusters are in use
        assertEquals(0, scanner.getFileList().get(1).getExtra());
    }
}
