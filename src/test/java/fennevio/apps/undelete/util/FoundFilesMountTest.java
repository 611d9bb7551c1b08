/*
 * Writes raw disk images into a temporary folder, lets FileSystemScanner's deep scan find files in
 * them, mounts the found files, and reads them back. The reads go through FileObject.openFd,
 * thumbnail decoding, FileObjectContentProvider and the scan's own database typing. mount and
 * close are paired: each test closes its file system in a finally, and close waits until
 * /proc/mounts no longer lists the mount point, falling back to a lazy fusermount unmount. The
 * scanner comes from Companion.getInst, and its file list is polled for up to five seconds after
 * scanAndCollect.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import fennevio.apps.undelete.content.FileObjectContentProvider;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.ScanActivityTest;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Found files served by the FUSE mount: opened by FileObject.openFd, thumbnails, the content provider and the SQLite analyzers until the file system is closed. */
@RunWith(RobolectricTestRunner.class)
public class FoundFilesMountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The spaces on both sides keep a path that merely prefixes another mounted path from
     * matching. Reading /proc/mounts ties the test to a Linux host.
     */
    static boolean mounted(String mountPoint) throws Exception {
        return new String(Files.readAllBytes(Paths.get("/proc/mounts"))).contains(" " + mountPoint + " ");
    }

    /** Mounts fs's found files as the app does: the kernel lists the mount once that returns, so what follows finds its files. */
    static String mount(FileSystemScanner scanner, FileSystem fs) throws Exception {
        scanner.mountFileSystem(fs);
        String mountPoint = scanner.getFS_MOUNT_POINT();
        // If no mount appeared, fs is closed first so it is not left open, and then the assertTrue
        // below fails the test.
        if (!mounted(mountPoint)) close(fs, mountPoint);
        assertTrue(mounted(mountPoint));
        return mountPoint;
    }

    /** Closes fs, checks that it took its mount with it, and never leaves a mount behind. */
    static void close(FileSystem fs, String mountPoint) throws Exception {
        try {
            fs.close();
            // Waits up to 50 × 100 ms = 5 s for the kernel to drop the mount after fs.close.
            for (int i = 0; i < 50 && mounted(mountPoint); i++) Thread.sleep(100);
            assertFalse(mounted(mountPoint));
        } finally {
            // Runs even when fs.close or the assertion throws. fusermount -u -z detaches the mount
            // even if it is still busy.
            if (mounted(mountPoint)) new ProcessBuilder("fusermount", "-u", "-z", mountPoint).start().waitFor();
        }
    }

    static byte[] read(FileObject file) throws Exception {
        // Try-with-resources closes both the stream and the descriptor. readAllBytes reads to end
        // of file.
        try (ParcelFileDescriptor pfd = file.openFd(); FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    @Test
    public void deepScanFindIsReadThroughTheMountUntilClosed() throws Exception {
        byte[] jpg = ScanActivityTest.image("jpg", 40, 30);
        File image = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            for (int i = 0; i < 9; i++) {   // more finds than the scanner has categories
                // Copy i starts at (2i+1)·4096: 4096 for i = 0, 12288 for i = 1, up to 69632 for i
                // = 8, with an unused block between copies.
                f.seek((2 * i + 1) * 4096);
                f.write(jpg);
            }
            // Pads the image to 20 blocks, 81920 bytes, after the last copy, which starts at block
            // 17.
            f.setLength(20 * 4096);
        }
        FileSystemScanner scanner = FileSystemScanner.Companion.getInst();
        FileSystem fs = scanner.openFileSystem(new StorageVolume(image.getPath(), null, "raw"), false);
        // Only the JPG type is asked for. The progress callback ignores its arguments and just
        // returns Unit.
        scanner.scanAndCollect(fs, false, true, false, new int[]{FileType.JPG.ordinal()}, (p, m) -> Unit.INSTANCE);
        for (int i = 0; i < 50 && scanner.getFileList().size() < 9; i++) Thread.sleep(100);
        assertEquals(9, scanner.getFileList().size());
        // Index 8 is the ninth find, the one the URI check below relies on.
        FileObject found = scanner.getFileList().get(8);

        String mountPoint = mount(scanner, fs);
        try {
            assertArrayEquals(jpg, read(found));
            // Asks for a 20×15 thumbnail of the 40×30 image; only the width is checked.
            Bitmap thumbnail = Utils.decodeThumbnail(found, 20, 15);
            assertNotNull(thumbnail);
            assertEquals(20, thumbnail.getWidth());

            // shared with another app by URI: the ninth find, past the scanner's seven categories
            Robolectric.setupContentProvider(FileObjectContentProvider.class, "fennevio.apps.undelete.fs.content");
            // buildUri yields a URI under the authority registered just above, so the content
            // resolver routes openFileDescriptor to that provider. The bytes read through it must
            // equal the written JPEG.
            Uri uri = FileObjectContentProvider.Companion.buildUri(found);
            try (ParcelFileDescriptor pfd = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(uri, "r");
                 FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                assertArrayEquals(jpg, in.readAllBytes());
            }
        } finally {
            close(fs, mountPoint);
        }
    }

    /**
     * Creates an SQLite file whose tables differ only by name, each with an _id and a body column.
     * Closing the database before returning means its bytes are on disk when they are read.
     */
    private File database(String name, String... tables) throws Exception {
        File file = tmp.newFile(name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String t : tables) db.execSQL("create table " + t + " (_id integer primary key, body text)");
        db.close();
        return file;
    }

    @Test
    public void databasesFoundByTheDeepScanAreToldApartByTheirTablesThroughTheMount() throws Exception {
        List<byte[]> dbs = new ArrayList<>();
        // The two table-name sets are what should let the scan tell the files apart: the first is
        // expected to be typed MESSAGES_DB, the second WHATSAPP_MESSAGES.
        dbs.add(Files.readAllBytes(database("mmssms.db", "sms", "pdu", "attachments", "part", "raw", "threads", "words", "pending_msgs").toPath()));
        dbs.add(Files.readAllBytes(database("msgstore.db", "chat_list", "group_participants", "media_refs", "messages", "messages_ffs",
                "messages_ffs_content", "props", "receipts").toPath()));
        File image = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(image, "rw")) {
            for (byte[] db : dbs) {
                // Rounds the current length up to a 4096 boundary and skips one more block. An
                // empty file puts the first database at 4096; if that database ends at 24576, the
                // second starts at 28672.
                f.seek((f.length() + 4095) / 4096 * 4096 + 4096);
                f.write(db);
            }
            // The same rounding leaves one empty block after the last database.
            f.setLength((f.length() + 4095) / 4096 * 4096 + 4096);
        }
        FileSystemScanner scanner = FileSystemScanner.Companion.getInst();
        FileSystem fs = scanner.openFileSystem(new StorageVolume(image.getPath(), null, "raw"), false);
        // as ScanActivity does: mounted first, so that the analyzers open a database found by its path
        String mountPoint = mount(scanner, fs);
        try {
            // Only the two database types are scanned for, and the mount is already in place.
            scanner.scanAndCollect(fs, false, true, false, new int[]{FileType.MESSAGES_DB.ordinal(),
                    FileType.WHATSAPP_MESSAGES.ordinal()}, (p, m) -> Unit.INSTANCE);
            for (int i = 0; i < 50 && scanner.getFileList().size() < 2; i++) Thread.sleep(100);
            assertEquals(2, scanner.getFileList().size());
            // The assertions expect the first find to be the database written first, the one with
            // the SMS-style tables.
            assertEquals(FileType.MESSAGES_DB, scanner.getFileList().get(0).getFileType());
            assertEquals(FileType.WHATSAPP_MESSAGES, scanner.getFileList().get(1).getFileType());
            // Reading the whole WhatsApp-typed find through the mount and matching its source
            // bytes shows that the find covers the entire file.
            assertArrayEquals(dbs.get(1), read(scanner.getFileList().get(1)));
        } finally {
            close(fs, mountPoint);
        }
    }
}
