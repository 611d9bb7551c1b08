/*
 * Picks "send logs" on the app-data restore screen, checks that a crash report with a non-empty
 * dump file is started, and opens that report screen. The screen is rotated while the report is
 * still being gathered. The test waits for the report dialog, enters a description and confirms.
 * Confirming must start a chooser wrapping an ACTION_SEND_MULTIPLE intent whose text carries the
 * debug-report marker.
 */
package tiny.lib.log.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.AppDataRestoreActivity;
import fennevio.apps.undelete.util.AppStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** "Send logs" leaves a report with its dump; the report screen hands it to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportActivityTest {
    @Test
    public void sendLogsReportIsHandedToAnotherApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDataRestoreActivity screen = Robolectric.buildActivity(AppDataRestoreActivity.class,
                new Intent(app, AppDataRestoreActivity.class).putExtra(AppStorage.INSTANCE.getAppTypeKey(), -1)).create().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_send_logs));

        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        // The crash_file extra must name a file that already holds data when the report screen is
        // started.
        assertTrue(new File(report.getStringExtra("crash_file")).length() > 0);

        ActivityController<CrashReportActivity> controller = Robolectric.buildActivity(CrashReportActivity.class, report).setup();
        // turned while the report is still being gathered
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        CrashReportActivity activity = controller.configurationChange(turned).get();
        // The report is gathered in the background, so the main looper is idled for up to 250 × 20
        // ms until the dialog appears.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof CrashReportActivity.CrashDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        CrashReportActivity.CrashDialog dialog = (CrashReportActivity.CrashDialog) ShadowDialog.getLatestDialog();
        dialog.descriptionEdit.setText("it went wrong on the restore screen");
        activity.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("BETA_DEBUG_REPORT"));
    }
}
