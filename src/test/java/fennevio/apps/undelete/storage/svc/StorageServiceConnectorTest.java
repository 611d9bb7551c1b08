/*
 * Exercises the storage service end to end against real block devices. A fresh ext4 image is
 * formatted and loop-mounted with host commands. The singleton connector must then report that
 * image among its volumes and, through the same binding, open a SQLite file and a file descriptor.
 * A second test checks which paths the generic file-system check accepts as volumes.
 */
package fennevio.apps.undelete.storage.svc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;

import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.generic.GenericFileSystem;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app gets root, starts the storage service and lists the mounted volumes through it. */
@RunWith(RobolectricTestRunner.class)
public class StorageServiceConnectorTest {
    /**
     * Gives each test a fresh folder that JUnit deletes afterwards; the image and the mount point
     * both live in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs a host command with stderr merged into stdout, and fails the test, naming the command,
     * unless it exits with 0.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        assertEquals(String.join(" ", cmd), 0, p.waitFor());
    }

    @Test
    public void listsLoopMountedImageAmongVolumes() throws Exception {
        File image = new File(tmp.getRoot(), "vol.img");
        File mountPoint = tmp.newFolder("mnt");
        // A 4 MB sparse file becomes the backing image, which is then formatted as ext4 and
        // loop-mounted at the mount point.
        run("truncate", "-s", "4M", image.getPath());
        run("mkfs.ext4", "-q", image.getPath());
        run("mount", "-o", "loop", image.getPath(), mountPoint.getPath());
        // The unmount sits in finally so the image is detached even when an assertion fails,
        // before the folder rule deletes the mount point.
        try {
            StorageServiceConnector connector = StorageServiceConnector.getInstance();
            List<StorageVolume> volumes = connector.getVolumes();
            assertTrue(connector.isBound());
            StorageVolume found = null;
            for (StorageVolume v : volumes) {
                // The mount point is canonicalised before matching, so a temporary folder reached
                // through a symlink still matches a resolved path in the list.
                if (mountPoint.getCanonicalPath().equals(v.getPath())) found = v;
            }
            // Puts the whole volume list in the failure message, so a miss shows what was
            // reported.
            assertNotNull(volumes.toString(), found);
            // The label is the loop device node the image was mounted from, such as /dev/loop3.
            assertTrue(found.getLabel(), found.getLabel().startsWith("/dev/loop"));
            assertEquals("ext4", found.getFileSystem());
            assertTrue(found.isExt());

            // the same service opens files and databases
            File db = tmp.newFile("t.db");
            // The database is written directly and then read back through the connector, so the
            // row shows that the service opened the same file.
            SQLiteDatabase w = SQLiteDatabase.openOrCreateDatabase(db, null);
            w.execSQL("create table t(x text)");
            w.execSQL("insert into t values (?)", new Object[]{"row"});
            w.close();
            DatabaseCursor c = connector.openDatabase(db.getPath()).query("select x from t", null);
            assertTrue(c.moveToFirst());
            assertEquals("row", c.getString(0));
            c.close();
            // The descriptor's channel size must equal the file's length on disk.
            ParcelFileDescriptor pfd = connector.openFileDescriptor(db.getPath());
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                assertEquals(db.length(), in.getChannel().size());
            }
        } finally {
            run("umount", mountPoint.getPath());
        }
    }

    @Test
    public void onlyBlockDevicesAreVolumes() throws Exception {
        File image = tmp.newFile("plain.img");
        // A regular file, a bare name with no path and the character device /dev/null are refused;
        // of these four, only the loop device node passes.
        assertFalse(GenericFileSystem.isSupported(image.getPath()));
        assertFalse(GenericFileSystem.isSupported("tmpfs"));
        assertFalse(GenericFileSystem.isSupported("/dev/null"));
        assertTrue(GenericFileSystem.isSupported("/dev/loop0"));
    }
}
