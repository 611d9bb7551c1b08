/*
 * Builds FAT images with mkfs.vfat and mtools, without mounting, and deletes a file in them. It
 * then uses the ext test's scan and restore helpers to check FatFileSystem's results: on each of
 * FAT12, FAT16 and FAT32 it must find the file with its long name and data, and on one image it
 * must flag clusters a later file took.
 */
package fennevio.apps.undelete.storage.fat;

import static fennevio.apps.undelete.storage.ext.ExtFileSystemTest.restore;
import static fennevio.apps.undelete.storage.ext.ExtFileSystemTest.scan;
import static fennevio.apps.undelete.storage.ext.ExtFileSystemTest.sh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fennevio.apps.undelete.storage.base.RecoveryStatus;

/** FAT images written and deleted with mtools, read back by FatFileSystem. */
public class FatFileSystemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void deletedFilesComeBackWithTheirLongNamesOnFat12To32() throws Exception {
        byte[] data = new byte[30000];
        new Random(2).nextBytes(data);
        File src = tmp.newFile("x.bin"), img = new File(tmp.getRoot(), "fat.img");
        Files.write(src.toPath(), data);
        for (int bits : new int[]{12, 16, 32}) {
            // Each pass starts from a fresh 40 MiB image. keep.bin is copied but never deleted, so
            // only the long-named file is found.
            sh("rm -f " + img + " && dd if=/dev/zero of=" + img + " bs=1M count=40 status=none && mkfs.vfat -F " + bits + " " + img
                    + " >/dev/null && mmd -i " + img + " ::/dir && mcopy -i " + img + " " + src + " '::/dir/A long name.bin'"
                    + " && mcopy -i " + img + " " + src + " ::/keep.bin && mdel -i " + img + " '::/dir/A long name.bin'");
            FatFileSystem fs = FatFileSystem.open(img.getPath());
            Map<String, long[]> found = scan(fs);
            assertEquals(1, found.size()); // keep.bin still stands
            // The directory created as "dir" appears under its short name DIR, while the deleted
            // file keeps its long name.
            long[] node = found.get("/DIR/A long name.bin");
            assertEquals(RecoveryStatus.Success.getCode(), node[1]);
            assertArrayEquals(data, restore(fs, node));
        }
    }

    @Test
    public void clustersTakenAgainAreReportedReallocated() throws Exception {
        File src = tmp.newFile("x.bin"), img = new File(tmp.getRoot(), "fat.img");
        Files.write(src.toPath(), new byte[20000]);
        // a.bin, 20000 zero bytes, is deleted, and then b.bin of the same size is copied into
        // /other, reusing the clusters a.bin freed.
        sh("dd if=/dev/zero of=" + img + " bs=1M count=2 status=none && mkfs.vfat " + img + " >/dev/null && mmd -i " + img + " ::/other && mcopy -i "
                + img + " " + src + " ::/a.bin && mdel -i " + img + " ::/a.bin && mcopy -i " + img + " " + src + " ::/other/b.bin");
        FatFileSystem fs = FatFileSystem.open(img.getPath());
        assertTrue(fs.hasJournal());
        // FAT marks a deleted entry by overwriting the first byte of its name, so a.bin is found
        // as _.BIN.
        assertEquals(RecoveryStatus.SpaceReallocated.getCode(), scan(fs).get("/_.BIN")[1]);
    }
}
