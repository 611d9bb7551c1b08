/*
 * Builds small ext2 or ext4 images in the shell and writes and deletes files through a loop mount,
 * which needs root, mount and mkfs. It then opens each image with ExtFileSystem and checks what
 * its inode scan reports and what the file's blocks restore. sh, scan and restore are public
 * static so FatFileSystemTest can use them too.
 */
package fennevio.apps.undelete.storage.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fennevio.apps.undelete.storage.base.NativeFileSystem;
import fennevio.apps.undelete.storage.base.RecoveryStatus;

/** ext4 images written and deleted through the kernel (loop mount, as root), read back by ExtFileSystem. */
public class ExtFileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static void sh(String command) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a command that writes a lot can't block on
        // a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(command + ": " + out);
    }

    /** @return {name -> {inode, status, size}} of the deleted files that a scan reports */
    public static Map<String, long[]> scan(NativeFileSystem fs) {
        Map<String, long[]> found = new HashMap<>();
        // Keyed by path plus name. The progress callback is ignored, and scanInodes must return
        // true.
        assertTrue(fs.scanInodes((id, name, path, status, st, size) -> found.put(path + name, new long[]{id, status, size}),
                (max, current, stage, value) -> { }));
        return found;
    }

    public static byte[] restore(NativeFileSystem fs, long[] node) {
        TreeMap<Long, Long> blocks = new TreeMap<>();
        // The TreeMap orders blocks by their position in the file, so they are read in file order
        // whatever order the callback reports them in.
        fs.enumInodeBlocks((int) node[0], node[2], (block, position) -> blocks.put(position, block));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[(int) fs.getBlockSize()];
        for (long block : blocks.values()) {
            assertTrue(fs.readBlock(block, buf));
            out.write(buf, 0, buf.length);
        }
        // The last block is trimmed to the size. For example, 50000 bytes in 1024-byte blocks are
        // read as 49 blocks (50176 bytes), then cut back to 50000.
        return Arrays.copyOf(out.toByteArray(), (int) node[2]);
    }

    private File image(String mkfs, String writeThenDelete) throws Exception {
        File img = new File(tmp.getRoot(), "ext.img"), mnt = tmp.newFolder("mnt");
        sh("dd if=/dev/zero of=" + img + " bs=1M count=8 status=none && " + mkfs + " -q -F -b 1024 " + img);
        // After ";", the cd /, sync and umount run even if the earlier commands fail, and the exit
        // status sh sees is umount's.
        sh("mount -o loop " + img + " " + mnt + " && cd " + mnt + " && " + writeThenDelete + "; cd /; sync; umount " + mnt);
        return img;
    }

    @Test
    public void deletedFileComesBackFromTheJournal() throws Exception {
        byte[] data = new byte[50000];
        // Seeded, so the data is the same on every run.
        new Random(1).nextBytes(data);
        File src = tmp.newFile("a.bin");
        Files.write(src.toPath(), data);
        File img = image("mkfs.ext4", "mkdir sub && cp " + src + " sub/a.bin && echo keep > keep.txt && sync && sleep 1 && rm sub/a.bin && sync");

        ExtFileSystem fs = ExtFileSystem.open(img.getPath());
        assertTrue(fs.hasJournal());
        Map<String, long[]> found = scan(fs);
        assertEquals(1, found.size()); // keep.txt still stands
        long[] node = found.get("/sub/a.bin");
        assertEquals(RecoveryStatus.Success.getCode(), node[1]);
        assertEquals(data.length, node[2]);
        assertArrayEquals(data, restore(fs, node));
    }

    @Test
    public void blocksTakenAgainAreReportedReallocated() throws Exception {
        File img = image("mkfs.ext4", "head -c 30000 /dev/urandom > a.bin && echo x > grow.bin && sync && sleep 1 && rm a.bin && sync"
                + " && (cat /dev/zero >> grow.bin 2>/dev/null; true)");
        long[] node = scan(ExtFileSystem.open(img.getPath())).get("/a.bin");
        assertEquals(RecoveryStatus.SpaceReallocated.getCode(), node[1]);
    }

    @Test
    public void ext2HasNoJournalAndOtherDataIsNoExt() throws Exception {
        File img = image("mkfs.ext2", "true");
        assertFalse(ExtFileSystem.open(img.getPath()).hasJournal());
        File other = tmp.newFile("zeros.img");
        Files.write(other.toPath(), new byte[65536]);
        // 64 KiB of zeros holds no ext superblock, so open returns null.
        assertNull(ExtFileSystem.open(other.getPath()));
    }
}
