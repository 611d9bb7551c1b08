/*
 * Drives WizardActivity under Robolectric from the package's launch intent through the wizard's
 * pages: the root test, the choice between app data and devices, the device list, the scan type
 * and the file types, ending with the intent that starts ScanActivity. Every step polls through
 * one helper, which advances the main looper in 100 ms steps and fails after 30 seconds, and
 * checks idle(), because page changes are animated and text read during an animation may not be
 * the new page's text yet. An ext4 image made and loop-mounted once for the whole class gives the
 * device list a known entry. One test swaps the root service connector's singleton through
 * reflection to reach the failed page and then the retry.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.svc.StorageServiceConnector;
import fennevio.apps.undelete.ui.base.wizard.Wizard;
import fennevio.apps.undelete.util.AppStorage;

/** The launcher, opened as Android opens it, run through its steps with the real root service. */
@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private WizardActivity activity;
    private Wizard wizard;

    private void launch() {
        // The intent comes from the package manager, so the activity opens through the app's
        // launcher entry just as it does on a device.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        activity = (WizardActivity) Robolectric.buildActivity(WizardActivity.class, launch).setup().get();
        wizard = activity.findViewById(R.id.wizard);
        // The launch is done once the first page's title is fully shown.
        waitFor(() -> idle() && title().equals(text(R.string.wizardWelcomeTitle)));
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Deadline 30 seconds away; once it passes with the condition still false, the assert
        // fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor moves the looper's clock on by 100 ms, running the delayed tasks that
            // animations post, and the short sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private boolean idle() {
        // The wizard counts as idle only when neither the title presenter nor the content
        // presenter is animating.
        return !wizard.getTitlePresenter().isAnimating() && !wizard.getContentPresenter().isAnimating();
    }

    private Wizard.WizardStepBuilder step() {
        // Current step by position; getPos() is negative before any page is shown, and title()
        // checks for that before calling this.
        return wizard.getSteps().get(wizard.getPos());
    }

    // Robolectric's ViewAnimator shadow keeps its own shown index, so TextSwitcher writes each text into child 1
    private String title() {
        // Returns an empty string while no page is shown, so waiting on a title never fails on a
        // missing step.
        return wizard.getPos() < 0 ? "" : ((TextView) step().getTitleTextView().getChildAt(1)).getText().toString();
    }

    private String pageText() {
        return ((TextView) step().getTextView().getChildAt(1)).getText().toString();
    }

    private void next(int expectedPage) {
        // Clicks only after the animations stop and the button is enabled, then waits for the
        // expected page, so the next call reads the new page.
        waitFor(() -> idle() && wizard.getNextButton().isEnabled());
        wizard.getNextButton().performClick();
        waitFor(() -> idle() && wizard.getPos() == expectedPage);
    }

    private ListView list() {
        return step().getCustomView().findViewById(R.id.wizardList);
    }

    private void toRestoreType() {
        launch();
        // The root test page opens first; its title turns into the success title only after the
        // root check has passed.
        next(WizardActivity.STEP_ROOT_TEST);
        waitFor(() -> title().equals(text(R.string.wizardSuccessTitle)));
        next(WizardActivity.STEP_RESTORE_TYPE);
    }

    private void toScanType(String mountPoint) {
        toRestoreType();
        // Option B leads to the device list.
        step().getCustomView().findViewById(R.id.restoreOptionB).performClick();
        waitFor(() -> idle() && wizard.getPos() == WizardActivity.STEP_DEVICE_LIST);
        // The device list's adapter can arrive after the page change, so the wait goes on until it
        // is set.
        waitFor(() -> list().getAdapter() != null);
        ListView list = list();
        int index = -1;
        // The volume is found by mount path; the last match wins, and index stays -1 when no
        // volume matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (mountPoint.equals(((StorageVolume) list.getAdapter().getItem(i)).getPath())) index = i;
        }
        assertTrue("the loop-mounted image is listed", index >= 0);
        // Both the position and the id passed to the click are the row index.
        list.performItemClick(null, index, index);
        waitFor(() -> idle() && wizard.getPos() == WizardActivity.STEP_SCAN_TYPE);
    }

    private static void sh(String cmd) throws Exception {
        // stderr is merged into stdout, and the command itself is the assertion message, so a
        // failing command names itself.
        Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
        assertEquals(cmd, 0, p.waitFor());
    }

    /** An ext4 image loop-mounted under a temporary folder, for the class: the scanner keeps the volumes it listed. */
    private static File mnt;

    @BeforeClass
    public static void mountImage() throws Exception {
        // createTempFile reserves a unique name; deleting that file frees the name for a folder
        // holding the image and the mount point.
        File dir = File.createTempFile("wizard", "");
        dir.delete();
        mnt = new File(dir, "mnt");
        mnt.mkdirs();
        File img = new File(dir, "ext4.img");
        // Makes 8 MiB of zeros, formats them quietly as ext4 and mounts the image through a loop
        // device; && stops at the first failing command, and its non-zero exit fails the class
        // setup.
        sh("dd if=/dev/zero of=" + img + " bs=1M count=8 2>/dev/null && mkfs.ext4 -q " + img + " && mount -o loop " + img + " " + mnt);
    }

    @AfterClass
    public static void unmount() throws Exception {
        // Unmounts first, then removes the folder with the image and the mount point in it.
        sh("umount " + mnt + " && rm -rf " + mnt.getParentFile());
    }

    private Intent startedScan() {
        // The done page's next button starts the scan; the started intent is then read from the
        // activity's shadow.
        next(WizardActivity.STEP_DONE);
        wizard.getNextButton().performClick();
        Intent[] started = new Intent[1];
        // One-slot array, so the lambda can keep the intent it found.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ScanActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void deepScanOfALoopMountedVolumeWithTwoTypesStartsTheScan() {
        toScanType(mnt.getPath());
        step().getCustomView().findViewById(R.id.scanTypeDeep).performClick();
        waitFor(() -> idle() && wizard.getPos() == WizardActivity.STEP_FILE_TYPES);
        ListView list = list();
        // i is used both as the index into the items and as the list position, so items and rows
        // are taken to line up one to one, headers included.
        for (int i = 0; i < activity.getFileTypeItems().size(); i++) {
            FileType t = activity.getFileTypeItems().get(i).getFileType();
            // Header rows are skipped; only the JPG and PDF rows are clicked.
            if (!activity.getFileTypeItems().get(i).isHeader() && (t == FileType.JPG || t == FileType.PDF)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent scan = startedScan();
        assertEquals(mnt.getPath(), ((StorageVolume) scan.getParcelableExtra(ScanActivity.ScanIntents.getEXTRA_VOLUME())).getPath());
        assertTrue(scan.getBooleanExtra(ScanActivity.ScanIntents.getEXTRA_DEEP_SCAN(), false));
        // assertArrayEquals compares element by element, so the extra must list JPG before PDF.
        assertArrayEquals(new int[]{FileType.JPG.ordinal(), FileType.PDF.ordinal()}, scan.getIntArrayExtra(ScanActivity.ScanIntents.getEXTRA_FILE_TYPES()));
    }

    @Test
    public void deepScanWithNoTypeCheckedLooksForEveryTypeTheListShows() {
        toScanType(mnt.getPath());
        step().getCustomView().findViewById(R.id.scanTypeDeep).performClick();
        waitFor(() -> idle() && wizard.getPos() == WizardActivity.STEP_FILE_TYPES);
        // With nothing checked, the expected array is the ordinal of every non-header item in list
        // order.
        int[] shown = activity.getFileTypeItems().stream().filter(i -> !i.isHeader()).mapToInt(i -> i.getFileType().ordinal()).toArray();
        assertArrayEquals(shown, startedScan().getIntArrayExtra(ScanActivity.ScanIntents.getEXTRA_FILE_TYPES()));
    }

    @Test
    public void fastScanGoesStraightToTheScan() {
        toScanType(mnt.getPath());
        step().getCustomView().findViewById(R.id.scanTypeFast).performClick();
        // The fast scan skips the file types page and goes straight to the done page.
        waitFor(() -> idle() && wizard.getPos() == WizardActivity.STEP_DONE);
        wizard.getNextButton().performClick();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Because the default here is true, a missing extra fails the check; only a stored false
        // passes.
        assertFalse(started[0].getBooleanExtra(ScanActivity.ScanIntents.getEXTRA_DEEP_SCAN(), true));
        // A fast scan sends no file-type list at all.
        assertNull(started[0].getIntArrayExtra(ScanActivity.ScanIntents.getEXTRA_FILE_TYPES()));
    }

    @Test
    public void aCategoryHeaderSelectsItsTypesOnly() {
        launch();
        // Jumps straight to the file types page, without the root test or a device.
        wizard.goToPage(WizardActivity.STEP_FILE_TYPES);
        waitFor(this::idle);
        ListView list = list();
        int header = -1;
        for (int i = 0; i < activity.getFileTypeItems().size(); i++) {
            // Finds the header row of category 2.
            if (activity.getFileTypeItems().get(i).isHeader() && activity.getFileTypeItems().get(i).getCategory() == 2) header = i;
        }
        list.performItemClick(null, header, header);
        // The header itself is left unchecked; its click selects the category's types instead, all
        // seven of them, each of category 2.
        assertFalse(list.isItemChecked(header));
        for (FileType t : activity.chosenFileTypes()) assertEquals(2, t.category);
        assertEquals(7, activity.chosenFileTypes().size()); // MP3 OGG OGM WAV FLAC AMR, and MP4A
    }

    @Test
    public void appDataOpensItsRestoreScreen() {
        toRestoreType();
        step().getCustomView().findViewById(R.id.restoreOptionA).performClick();
        waitFor(() -> idle() && wizard.getPos() == WizardActivity.STEP_APPDATA_LIST);
        waitFor(() -> list().getAdapter() != null);
        // Four app-data kinds are listed; row 1 is SMS, as the type and name extras below show.
        assertEquals(4, list().getAdapter().getCount());
        list().performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDataRestoreActivity.class.getName(), intent.getComponent().getClassName());
        // The row's type is passed on as 1, together with its display name.
        assertEquals(1, intent.getIntExtra(AppStorage.INSTANCE.getAppTypeKey(), -1));
        assertEquals(text(R.string.appDataSMS), intent.getStringExtra(AppStorage.INSTANCE.getAppNameKey()));
    }

    @Test
    public void refusedRootShowsTheFailedPageAndTryAgainRetries() throws Exception {
        // The connector's singleton is the static INSTANCE field of its nested InstanceHolder
        // class; reflection keeps the real one so it can be put back.
        Field holder = Class.forName(StorageServiceConnector.class.getName() + "$InstanceHolder").getDeclaredField("INSTANCE");
        holder.setAccessible(true);
        Object real = holder.get(null);
        holder.set(null, new StorageServiceConnector(false) {
            @Override
            public android.os.IInterface getService() throws android.os.RemoteException {
                throw new android.os.RemoteException("Root access refused");
            }
        });
        try {
            launch();
            next(WizardActivity.STEP_ROOT_TEST);
            waitFor(() -> title().equals(text(R.string.wizardFailedTitle)));
            assertEquals(text(R.string.wizardRootFailedNoRootAllowedText), pageText());
            // On the failed page the next button reads "try again".
            assertEquals(text(R.string.tryAgain), wizard.getNextButton().getText().toString());
            // Pressing it while root is still refused leads back to the failed page.
            next(WizardActivity.STEP_ROOT_FAILED);
            waitFor(() -> title().equals(text(R.string.wizardFailedTitle)));
            // root comes back: "try again" on the failed page tests again and leads on
            holder.set(null, real);
            next(WizardActivity.STEP_ROOT_FAILED);
            waitFor(() -> title().equals(text(R.string.wizardSuccessTitle)));
            assertEquals(text(R.string.wizardNext), wizard.getNextButton().getText().toString());
            next(WizardActivity.STEP_RESTORE_TYPE);
        } finally {
            // Put back in finally as well, so a failed assertion does not leave the failing
            // connector in the static holder.
            holder.set(null, real);
        }
    }

    @Test
    public void helpButtonShowsItsText() {
        launch();
        wizard.goToPage(WizardActivity.STEP_SCAN_TYPE);
        waitFor(this::idle);
        // Clicking a step's help text opens a dialog showing that page's help title and text.
        step().getHelpTextView().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.helpScanTypeScreen), shadowOf(dialog).getMessage().toString());
        assertEquals(text(R.string.helpScanTypeScreenTitle), shadowOf(dialog).getTitle().toString());
    }
}
