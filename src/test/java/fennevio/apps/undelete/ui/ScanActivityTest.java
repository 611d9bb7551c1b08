/*
 * Tests the scan screen on raw disk images attached as loop devices. Each test writes files at
 * block starts, runs a deep scan for chosen types through ScanActivity, and waits on the main
 * looper for the scanner singleton's list to fill. From there the tests check what the deep scan
 * reports for each format, that the chosen types survive recreation, and the tab titles and
 * counts. They also cover sorting, size filtering, restoring images to a folder and opening them,
 * the unlock prompt for other kinds, and the preview screen. PreviewActivityTest reuses the static
 * helpers run, image and waitFor.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.deep.analyzers.AnalyzersTest;
import fennevio.apps.undelete.ui.fragments.FileListFragment;
import fennevio.apps.undelete.ui.fragments.FiltersFragment;
import fennevio.apps.undelete.util.FileSystemScanner;
import fennevio.apps.undelete.util.Preferences;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The scan screen on a disk image: scan, tabs, sort, filter, restore, and the previews of what it found. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Block size in bytes used to lay out the files in the image.
     */
    private static final int BS = 4096;
    /**
     * A minimal four-line PDF, far smaller than the test images, which makes it the smallest find;
     * the sort and filter checks rely on that.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\r\n".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Loop device attached by volume and detached after each test.
     */
    private String loop;
    /**
     * The PNG written by scan, kept so restored bytes can be compared against it.
     */
    private byte[] png;

    /**
     * Runs a host command with stderr merged into stdout and returns its trimmed output; a
     * non-zero exit fails the test with the command and its output in the message.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
        return out.trim();
    }

    /**
     * Encodes a w × h RGB image in the given ImageIO format: black except for an orange diagonal
     * that wraps every h rows, so in a 40 × 30 image x = 35 is drawn at y = 5.
     */
    public static byte[] image(String format, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) img.setRGB(x, x % h, 0xff8000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /**
     * Polls the condition, advancing the main looper 100 ms per round so posted and delayed work
     * runs, and fails after 60 seconds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** A raw disk image holding the files at block starts, attached to a loop device. */
    private StorageVolume volume(byte[]... files) throws Exception {
        File img = tmp.newFile("disk.img");
        try (RandomAccessFile f = new RandomAccessFile(img, "rw")) {
            // 64 blocks; file i starts at block 2 + 8i, so five files sit at blocks 2, 10, 18, 26
            // and 34, with 8 blocks (32 KB) each.
            f.setLength(64 * BS);
            for (int i = 0; i < files.length; i++) {
                f.seek((long) (2 + 8 * i) * BS);
                f.write(files[i]);
            }
        }
        // Attaches the image to the first free loop device; the printed device path becomes the
        // volume's device.
        loop = run("losetup", "-f", "--show", img.getPath());
        return new StorageVolume(loop, tmp.getRoot().getPath(), "raw");
    }

    @After
    public void detach() throws Exception {
        // Detaches the loop device after each test, if one was attached.
        if (loop != null) run("losetup", "-d", loop);
    }

    private ScanActivity scan() throws Exception {
        png = image("png", 40, 30);
        // The JPG goes at block 2, the PNG at block 10 and the PDF at block 18, and the deep scan
        // looks for those three types.
        Intent intent = ScanActivity.ScanIntents.newIntent(volume(image("jpg", 64, 48), png, PDF), true, Arrays.asList(FileType.JPG, FileType.PNG, FileType.PDF));
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        // Ready once the scanner holds three finds and the All tab's title ends in the count 3.
        waitFor(() -> FileSystemScanner.Companion.getInst().getFileList().size() == 3 && title(activity, 0).endsWith("3"));
        return activity;
    }

    @Test
    public void deepScanListsEachFindOnceWithItsSizeWhereverItStarts() throws Exception {
        // A 1044-byte WAV: a 44-byte RIFF header with RIFF size 1036 (1044 − 8), mono, 8-bit, 8000
        // Hz, then 1000 zero data bytes.
        ByteBuffer wav = ByteBuffer.allocate(1044).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(1036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(1000);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write(PDF);
        }
        // the second WAV starts 512 bytes into its block, after other data
        byte[] late = new byte[512 + 1044];
        Arrays.fill(late, 0, 512, (byte) 'x');
        System.arraycopy(wav.array(), 0, late, 512, 1044);
        // an AMR (a frame of each mode 0..7), other data, and a BMP 512 bytes into the block
        byte[] bmp = image("bmp", 40, 30);
        // The AMR is the 6-byte magic followed by one frame per mode. For each frame only its
        // header byte is written and the rest is skipped, so the AMR spans 6 +
        // (13+14+16+18+20+21+27+32) = 6 + 161 = 167 bytes.
        ByteBuffer amrThenBmp = ByteBuffer.allocate(512 + bmp.length).put("#!AMR\n".getBytes());
        int[] frameSize = {13, 14, 16, 18, 20, 21, 27, 32};
        for (int mode = 0; mode < 8; mode++) amrThenBmp.put((byte) (mode << 3 | 4)).position(amrThenBmp.position() + frameSize[mode] - 1);
        while (amrThenBmp.position() < 512) amrThenBmp.put((byte) 'x');
        amrThenBmp.put(bmp);
        // The slots hold the WAV at block 2, the ZIP at 10, the MP4 at 18, the late WAV at 26
        // (offset 512) and the AMR followed by the BMP at 34.
        Intent intent = ScanActivity.ScanIntents.newIntent(volume(wav.array(), zip.toByteArray(), AnalyzersTest.mp4(), late, amrThenBmp.array()), true,
                Arrays.asList(FileType.WAV, FileType.ZIP, FileType.MP4, FileType.AMR, FileType.BMP));
        Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // the scan holds its wake lock until it is done
        waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld()
                && FileSystemScanner.Companion.getInst().getFileList().size() >= 6);
        StringBuilder found = new StringBuilder();
        // Builds "TYPE size " for each find, in list order.
        for (FileObject o : FileSystemScanner.Companion.getInst().getFileList()) found.append(o.getFileType()).append(' ').append(o.getSize()).append(' ');
        // Each find must appear once, in image order; both WAVs measure 1044 wherever they start,
        // and the AMR measures 167 as traced above.
        assertEquals("WAV 1044 ZIP " + zip.size() + " MP4 1237 WAV 1044 AMR 167 BMP " + bmp.length + " ", found.toString());
    }

    @Test
    public void aRotatedDeepScanKeepsItsChosenTypes() throws Exception {
        // Only JPG is chosen, although the image also holds the PDF.
        Intent intent = ScanActivity.ScanIntents.newIntent(volume(image("jpg", 64, 48), PDF), true, Arrays.asList(FileType.JPG));
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        // Waits for the first scan's single find before recreating.
        waitFor(() -> title(controller.get(), 0).endsWith("1"));
        // recreate tears the activity down and builds a new one, as a configuration change does.
        ScanActivity activity = controller.recreate().get();
        // still the one tab of the chosen type, which the deep scan fills again
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(title(activity, 0), title(activity, 0).startsWith(activity.getString(R.string.tab_images)));
        waitFor(() -> title(activity, 0).endsWith("1"));
    }

    private static String title(ScanActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The adapter's page title with surrounding space trimmed; the tests read the find count
        // from its end.
        return new StringBuilder(pager.getAdapter().getPageTitle(tab)).toString().trim();
    }

    /**
     * Shows the tab and idles so the pager attaches its fragment. It then returns the file list
     * fragment whose category argument matches: tab 0 maps to category 0, tab 1 to category 1 and
     * any other tab to category 8.
     */
    private static FileListFragment tab(ScanActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileListFragment && f.getArguments().getInt(FileListFragment.Companion.getCategoryKey()) == (tab == 0 ? 0 : tab == 1 ? 1 : 8)) {
                return (FileListFragment) f;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /**
     * Waits for the list to fill, then clicks each row whose find has one of the given types,
     * which marks it for saving.
     */
    private static void select(FileListFragment fragment, FileType... types) {
        ListView list = fragment.getListView();
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            FileObject o = (FileObject) list.getAdapter().getItem(i);
            if (Arrays.asList(types).contains(o.getFileType())) list.performItemClick(null, i, i);
        }
    }

    @Test
    public void scanShowsTabsWithCountsAndSortsAndFilters() throws Exception {
        ScanActivity activity = scan();
        assertTrue(title(activity, 0), title(activity, 0).startsWith(activity.getString(R.string.tab_all)));
        // Tab 1 counts the two images and tab 2 the PDF.
        waitFor(() -> title(activity, 1).endsWith("2") && title(activity, 2).endsWith("1"));

        // the sort dialog: by size, ascending puts the smallest file (found last) first
        List<FileObject> all = FileSystemScanner.Companion.getInst().getFiles().get(0);
        // all is the live list behind the All tab, so sorting and filtering show up in it; in
        // found order the JPG comes before the PDF and is larger.
        assertTrue(all.get(0).getSize() > all.get(2).getSize());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_sort));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        sort.getListView().performItemClick(null, 1, 1);
        sort.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> all.get(0).getSize() <= all.get(1).getSize() && all.get(1).getSize() <= all.get(2).getSize());

        // the filters dialog: a minimum size hides the small PDF once the dialog closes
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_item_filters));
        // The filters dialog is a fragment added asynchronously, so the test waits until it can be
        // found by its tag.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(FiltersFragment.Companion.getLogTag()) != null);
        FiltersFragment filters = (FiltersFragment) activity.getSupportFragmentManager().findFragmentByTag(FiltersFragment.Companion.getLogTag());
        // "2m" is read as 2 MiB, that is 2 × 1024 × 1024 bytes, as the assertion on getLastRunTime
        // shows.
        filters.onPreferenceChange(filters.getPrefSizeFilterLowerLimit(), "2m");
        assertEquals(2L * 1024 * 1024, Preferences.instance.getLastRunTime());
        // A limit one byte above the PDF's length excludes only the PDF, leaving the two images.
        filters.onPreferenceChange(filters.getPrefSizeFilterLowerLimit(), String.valueOf(PDF.length + 1));
        filters.dismiss();
        waitFor(() -> all.size() == 2);
        assertEquals(PDF.length + 1, Preferences.instance.getLastRunTime());
    }

    @Test
    public void savingImagesRestoresThemIntoTheChosenFolder() throws Exception {
        ScanActivity activity = scan();
        File out = tmp.newFolder("restored");
        // Tab 1 is the images category.
        FileListFragment images = tab(activity, 1);
        select(images, FileType.JPG, FileType.PNG);
        images.saveFiles();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(out.getPath());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast marks the end of the restore.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        File[] restored = out.listFiles();
        // One file for each selected image, the JPG and the PNG.
        assertEquals(2, restored.length);
        for (File f : restored) {
            // Only the PNG's leading bytes are compared, since a restored file may run on past the
            // image.
            if (f.getName().endsWith(".png")) assertArrayEquals(png, Arrays.copyOf(Files.readAllBytes(f.toPath()), png.length));
        }
        // the message opens the folder
        ShadowToast.getLatestToast().getView().performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FSListActivity.class.getName(), next.getComponent().getClassName());
        // The folder path travels under FSListActivity's extra key.
        assertEquals(out.getPath(), next.getStringExtra(FSListActivity.factory.getExtraKey()));
        // which lists the restored files
        FSListActivity folder = Robolectric.buildActivity(FSListActivity.class, next).setup().get();
        // The opened folder lists the two restored images.
        waitFor(() -> folder.getAdapter().getCount() == 2);
    }

    @Test
    public void aRestoredFileOpensWithItsTypeAndTheFolderSurvivesRotation() throws Exception {
        File out = tmp.newFolder("restored");
        File picture = new File(out, "photo.png");
        Files.write(picture.toPath(), image("png", 40, 30));
        ActivityController<FSListActivity> controller = Robolectric.buildActivity(FSListActivity.class, FSListActivity.factory.createIntent(out.getPath())).setup();
        // The activity is rebuilt straight after setup, so it must not finish and must still list
        // the folder it was given.
        FSListActivity folder = controller.recreate().get();
        assertFalse(folder.isFinishing());
        waitFor(() -> folder.getAdapter().getCount() == 1);
        // Opening the single entry starts a view intent carrying the file URI and the PNG MIME
        // type.
        folder.getListView().performItemClick(null, 0, 0);
        Intent view = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(picture), view.getData());
        assertEquals("image/png", view.getType());
    }

    @Test
    public void savingANonImageAsksToUnlockAndUnpaidRestoresNothing() throws Exception {
        ScanActivity activity = scan();
        FileListFragment all = tab(activity, 0);
        // On the All tab only the PDF is selected.
        select(all, FileType.PDF);
        all.saveFiles();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_unlock_features), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the purchase is not made, so no folder dialog follows
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == prompt);
    }

    @Test
    public void previewShowsPictureAndSizeTextLinesAndNoPreview() throws Exception {
        ScanActivity scan = scan();
        FileObject jpg = null, pdf = null;
        // Picks the JPG and the PDF out of the three finds.
        for (FileObject o : FileSystemScanner.Companion.getInst().getFileList()) {
            if (o.getFileType() == FileType.JPG) jpg = o;
            if (o.getFileType() == FileType.PDF) pdf = o;
        }
        assertNotNull(jpg);
        // The preview gets the find and the volume that the scan used.
        PreviewActivity image = Robolectric.buildActivity(PreviewActivity.class, PreviewActivity.factory.createIntent(jpg, scan.getVolume())).setup().get();
        ImageView picture = image.findViewById(R.id.imageView);
        TextView details = image.findViewById(R.id.textOverflow);
        // The details must show the JPG's dimensions, 64 × 48.
        waitFor(() -> picture.getDrawable() != null && details.getText().toString().contains("64"));
        assertTrue(details.getText().toString(), details.getText().toString().contains("48"));
        // save: an image is free, it goes into the chosen folder
        File out = tmp.newFolder("saved");
        assertTrue(shadowOf(image).clickMenuItem(R.id.menu_item_save));
        AlertDialog folder = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) folder.findViewById(android.R.id.edit)).setText(out.getPath());
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the folder holds one file and the toast has appeared.
        waitFor(() -> out.list().length == 1 && ShadowToast.getLatestToast() != null);

        PreviewActivity text = Robolectric.buildActivity(PreviewActivity.class, PreviewActivity.factory.createIntent(pdf, scan.getVolume())).setup().get();
        ListView lines = text.findViewById(R.id.textPreview);
        // The PDF is shown as text lines: %PDF-1.4, 1 0 obj <<>> endobj, trailer <<>> and %%EOF,
        // four in all.
        waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getCount() >= 4);
        assertEquals("%PDF-1.4", lines.getAdapter().getItem(0));

        // The file index extra is overridden to 99, past the three finds, so the preview has no
        // file to show and its no-preview text becomes visible.
        Intent gone = new Intent(PreviewActivity.factory.createIntent(pdf, scan.getVolume()))
                .putExtra(FileSystemScanner.Companion.getFileIndexName(), 99);
        PreviewActivity none = Robolectric.buildActivity(PreviewActivity.class, gone).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.noPreviewText).getVisibility());
    }
}
