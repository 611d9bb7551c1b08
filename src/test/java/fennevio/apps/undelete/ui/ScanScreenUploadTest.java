/*
 * Builds a raw disk image with a JPEG and a PNG at fixed block offsets, attaches it as a loop
 * device and scans it in ScanActivity under Robolectric. The test then selects both found images
 * and uploads them twice, first to a local Dropbox replacement server and then to a Drive
 * replacement, checking each time that the server's folder receives two files that begin with the
 * written bytes. The fields loop, images and activity are set by scan() and read by the helpers
 * and by detach(), so scan() has to run before any of them. The test ends by opening tips and send
 * logs from the menu and following the report screen to a send intent.
 */
package fennevio.apps.undelete.ui;

import static fennevio.apps.undelete.ui.ScanActivityTest.image;
import static fennevio.apps.undelete.ui.ScanActivityTest.run;
import static fennevio.apps.undelete.ui.ScanActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import replacements.DriveReplacement;
import replacements.DropboxReplacement;
import tiny.lib.log.ui.CrashReportActivity;
import tiny.lib.sync.AuthActivity;

/** From the scan screen: found images uploaded through the action mode arrive in Dropbox's and Drive's replacements; tips and send logs. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreenUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Device path printed by losetup; it stays null until scan() has attached the image, which is
     * what lets detach() skip the release.
     */
    private String loop;
    /**
     * Bytes of the two written images, the JPEG at index 0 and the PNG at index 1; assertArrived
     * picks the expected bytes by this order.
     */
    private byte[][] images;
    private ScanActivity activity;

    @After
    public void detach() throws Exception {
        // Runs after every test, failed ones included, so the device attached by scan() is
        // released.
        if (loop != null) run("losetup", "-d", loop);
    }

    /** Scans a disk image holding a JPEG and a PNG and shows the images tab. */
    private FileListFragment scan() throws Exception {
        // The array order fixes where each image goes on disk and which one assertArrived compares
        // against.
        images = new byte[][] {image("jpg", 64, 48), image("png", 40, 30)};
        File img = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
            // The image is 32 blocks of 4096 bytes, 131072 bytes in all.
            f.setLength(32 * 4096);
            for (int i = 0; i < images.length; i++) {
                // Image i starts at block 2 + 8*i, so the JPEG is at byte 8192 and the PNG at byte
                // 40960, each on a block boundary; 8L keeps the product a long.
                f.seek((2 + 8L * i) * 4096);
                f.write(images[i]);
            }
        }
        // With -f losetup picks a free device, and with --show it prints that device's name, which
        // is kept here and used as the volume's device.
        loop = run("losetup", "-f", "--show", img.getPath());
        StorageVolume volume = new StorageVolume(loop, tmp.getRoot().getPath(), "raw");
        Intent intent = ScanActivity.ScanIntents.newIntent(volume, true, Arrays.asList(FileType.JPG, FileType.PNG));
        activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // The scan runs apart from the test thread, so this polls until the scanner's shared
        // instance lists both images.
        waitFor(() -> FileSystemScanner.Companion.getInst().getFileList().size() == 2);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Draining the main looper after switching the pager to page 1 lets the tab's fragment be
        // created before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof FileListFragment && f.getArguments().getInt(FileListFragment.Companion.getCategoryKey()) == 1) return (FileListFragment) f;
        throw new AssertionError("no images tab");
    }

    /** Selects both images in the list and clicks the action mode's item. */
    private void upload(FileListFragment list, int item) {
        ListView view = list.getListView();
        // The rows are clicked only once both are listed and the activity is no longer abortable.
        waitFor(() -> view.getCount() == 2 && !activity.isAbortable());
        // Both rows are clicked before the action mode is read, so the menu item acts on the two
        // images; position and id are both the row index.
        view.performItemClick(null, 0, 0);
        view.performItemClick(null, 1, 1);
        ActionMode mode = activity.getActionMode();
        // performIdentifierAction returns true only when an item with this id was found and
        // handled.
        assertTrue(mode.getMenu().performIdentifierAction(item, 0));
    }

    /** Each uploaded file (found under root) starts with one of the images' bytes, the rest being the carved tail. */
    private void assertArrived(File root, int count) throws Exception {
        // Polls until exactly count regular files exist under root and each one begins with its
        // image's bytes; a name ending in .png is matched to the PNG and any other name to the
        // JPEG.
        waitFor(() -> files(root).size() == count && files(root).stream().allMatch(p -> {
            byte[] want = images[p.toString().endsWith(".png") ? 1 : 0];
            try {
                // copyOf cuts the file down to the image's length, or pads it with zeros when it
                // is shorter, so a short file fails the comparison.
                return Arrays.equals(want, Arrays.copyOf(Files.readAllBytes(p), want.length));
            } catch (Exception e) {
                // The checked exception is wrapped because the lambda cannot throw it.
                throw new RuntimeException(e);
            }
        }));
    }

    private static List<Path> files(File root) {
        try {
            // Walks the whole tree, so files that the replacement puts in subfolders are counted
            // too.
            return Files.walk(root.toPath()).filter(Files::isRegularFile).collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The sign-in screen that the upload opens (after letting the sync thread reach its wait). */
    private static Intent started() throws Exception {
        // At most 500 rounds of 20 ms, about ten seconds, with the main looper drained in each
        // round.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Any other started activity is taken off the queue and passed over; only the sign-in
            // screen ends the loop.
            if (next != null && next.getComponent().getClassName().equals(AuthActivity.class.getName())) {
                Thread.sleep(300);
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no sign-in");
    }

    @Test
    public void selectedImagesUploadToDropboxAndDriveThenTipsAndSendLogs() throws Exception {
        FileListFragment list = scan();
        File dropbox = tmp.newFolder("dropbox"), drive = tmp.newFolder("drive");
        DropboxReplacement dropboxServer = new DropboxReplacement(dropbox);
        // Set before upload() so the property is already in place when the upload starts.
        System.setProperty("dropbox.replacement.url", dropboxServer.url());
        upload(list, R.id.menu_item_upload_dropbox);
        // The sign-in screen is created, resumed, paused and resumed again, with no account result
        // given to it, unlike the Drive sign-in below.
        Robolectric.buildActivity(AuthActivity.class, started()).create().resume().pause().resume();
        assertArrived(dropbox, 2);
        waitFor(() -> !activity.isAbortable()); // the app has had the last reply, so stopping cannot cut it off
        dropboxServer.stop();

        DriveReplacement driveServer = new DriveReplacement(drive);
        System.setProperty("gdrive.replacement.url", driveServer.url());
        upload(list, R.id.menu_item_upload_gdrive);
        Activity auth = Robolectric.buildActivity(AuthActivity.class, started()).create().get();
        Intent picker = shadowOf(auth).getNextStartedActivityForResult().intent;
        // Answers the sign-in's account picker with RESULT_OK and an account name, after which
        // both files are expected in the Drive folder.
        shadowOf(auth).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        assertArrived(drive, 2);
        driveServer.stop();

        // tips show the help text; send logs makes a report that the report screen hands to another app
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_tips));
        android.app.AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        // The tips dialog must show exactly the scan screen's help string.
        assertEquals(activity.getString(R.string.helpScanInterfaceScreen), shadowOf(tips).getMessage().toString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_send_logs));
        // One-slot array, so the lambda can keep the intent it found.
        Intent[] report = new Intent[1];
        waitFor(() -> (report[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(CrashReportActivity.class.getName(), report[0].getComponent().getClassName());
        // length() is 0 for a missing file as well, so this checks both that the report file
        // exists and that it holds something.
        assertTrue(new File(report[0].getStringExtra("crash_file")).length() > 0);
        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, report[0]).setup().get();
        // The report screen opens its own dialog; the wait ends once the latest dialog is no
        // longer the tips dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != tips);
        // Pressing the positive button starts an activity whose intent carries the real send
        // intent in EXTRA_INTENT, the way a chooser intent wraps its target.
        screen.onClick(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    }
}
