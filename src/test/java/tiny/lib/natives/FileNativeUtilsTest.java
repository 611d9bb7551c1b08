/*
 * Tests the JNI file helpers without Robolectric, after NativeUtils.loadLibrary has loaded the
 * native library once for the class. The tests write, pread, lseek and read one file through a raw
 * descriptor, expect open to throw IOException for a missing path, and check copyFile and
 * getDirSize byte totals with and without an excluded subtree.
 */
package tiny.lib.natives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileNativeUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * BeforeClass runs once before any test, so the native methods are bound before the first
     * call.
     */
    @BeforeClass
    public static void load() {
        NativeUtils.loadLibrary();
    }

    @Test
    public void shortFormsReadAndWriteFromTheBufferStart() throws IOException {
        File f = new File(tmp.getRoot(), "a.bin");
        int fd = FileNativeUtils.open(f.getPath(), FileNativeUtils.O_CREAT | FileNativeUtils.O_RDWR);
        // A count of 3 writes only "abc" from the start of the six-byte buffer.
        assertEquals(3, FileNativeUtils.write(fd, "abcdef".getBytes(), 3));
        byte[] buf = new byte[8];
        // Reads two bytes at file offset 1 into buf from index 0, giving "bc".
        assertEquals(2, FileNativeUtils.pread(fd, buf, 1, 2));
        assertEquals("bc", new String(buf, 0, 2));
        // The write left the position at 3, so it is reset before read.
        FileNativeUtils.lseek(fd, 0, FileNativeUtils.SEEK_SET);
        // Asks for 8 bytes but the file holds only 3, so read returns 3.
        assertEquals(3, FileNativeUtils.read(fd, buf, 8));
        assertArrayEquals("abc".getBytes(), java.util.Arrays.copyOf(buf, 3));
        FileNativeUtils.close(fd);
    }

    @Test(expected = IOException.class)
    public void openOfAMissingFileThrows() throws IOException {
        FileNativeUtils.open(new File(tmp.getRoot(), "none").getPath(), FileNativeUtils.O_RDONLY);
    }

    @Test
    public void dirSizeSkipsTheExcludedSubtreeAndCopyKeepsBytes() throws IOException {
        File keep = tmp.newFolder("keep"), skip = tmp.newFolder("skip");
        Files.write(new File(keep, "x").toPath(), new byte[100]);
        Files.write(new File(skip, "y").toPath(), new byte[50]);
        // The copy z must hold all 100 bytes for the totals below to add up.
        FileNativeUtils.copyFile(new File(keep, "x"), new File(keep, "z"), 7);
        // The root holds x and z, 100 bytes each, under keep and y, 50 bytes, under skip. That
        // gives 200 with skip excluded and 250 with it.
        assertEquals(200, FileNativeUtils.getDirSize(tmp.getRoot().getPath(), skip.getPath()));
        assertEquals(250, FileNativeUtils.getDirSize(tmp.getRoot().getPath()));
    }
}
