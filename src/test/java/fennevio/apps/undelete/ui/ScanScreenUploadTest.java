package fennevio.apps.undelete.ui;

import static fennevio.apps.undelete.ui.ScanActivityTest.image;
import static fennevio.apps.undelete.ui.ScanActivityTest.run;
import static fennevio.apps.undelete.ui.ScanActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.widget.ListView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.fragments.FileListFragment;
import fennevio.apps.undelete.util.FileSystemScanner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacements.DriveReplacement;
import replacements.DropboxReplacement;
import tiny.lib.sync.AuthActivity;

/** Images found by a scan, selected in the list and uploaded through the action mode, arrive in Dropbox's and Drive's replacements. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String loop;
    private byte[][] images;

    @After
    public void detach() throws Exception {
        if (loop != null) run("losetup", "-d", loop);
    }

    /** Scans a disk image holding a JPEG and a PNG, selects both in the images tab and clicks the action mode's item. */
    private void scanAndUpload(int item) throws Exception {
        images = new byte[][] {image("jpg", 64, 48), image("png", 40, 30)};
        File img = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
            f.setLength(32 * 4096);
            for (int i = 0; i < images.length; i++) {
                f.seek((2 + 8L * i) * 4096);
                f.write(images[i]);
            }
        }
        loop = run("losetup", "-f", "--show", img.getPath());
        StorageVolume volume = new StorageVolume(loop, tmp.getRoot().getPath(), "raw");
        Intent intent = ScanActivity.ScanIntents.newIntent(volume, true, Arrays.asList(FileType.JPG, FileType.PNG));
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        waitFor(() -> FileSystemScanner.Companion.getInst().getFileList().size() == 2);
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        FileListFragment list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FileListFragment && f.getArguments().getInt(FileListFragment.Companion.getCategoryKey()) == 1) list = (FileListFragment) f;
        ListView view = list.getListView();
        waitFor(() -> view.getCount() == 2);
        view.performItemClick(null, 0, 0);
        view.performItemClick(null, 1, 1);
        ActionMode mode = activity.getActionMode();
        assertTrue(mode.getMenu().performIdentifierAction(item, 0));
    }

    /** Each uploaded file (found under root) starts with one of the images' bytes, the rest being the carved tail. */
    private void assertArrived(File root, int count) throws Exception {
        waitFor(() -> files(root).size() == count);
        for (Path p : files(root)) {
            byte[] got = Files.readAllBytes(p);
            byte[] want = images[p.toString().endsWith(".png") ? 1 : 0];
            assertArrayEquals(p.toString(), want, Arrays.copyOf(got, want.length));
        }
    }

    private static List<Path> files(File root) {
        try {
            return Files.walk(root.toPath()).filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The sign-in screen that the upload opens (after letting the sync thread reach its wait). */
    private static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(AuthActivity.class.getName()));
        Thread.sleep(300);
        return next[0];
    }

    @Test
    public void selectedImagesUploadToDropbox() throws Exception {
        File root = tmp.newFolder("dropbox");
        DropboxReplacement server = new DropboxReplacement(root);
        System.setProperty("dropbox.replacement.url", server.url());
        scanAndUpload(R.id.menu_item_upload_dropbox);
        Intent auth = started();
        Robolectric.buildActivity(AuthActivity.class, auth).create().resume().pause().resume();
        assertArrived(root, 2);
        server.stop();
    }

    @Test
    public void selectedImagesUploadToDrive() throws Exception {
        File root = tmp.newFolder("drive");
        DriveReplacement server = new DriveReplacement(root);
        System.setProperty("gdrive.replacement.url", server.url());
        scanAndUpload(R.id.menu_item_upload_gdrive);
        Intent auth = started();
        Activity activity = Robolectric.buildActivity(AuthActivity.class, auth).create().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        assertArrived(root, 2);
        server.stop();
    }
}
