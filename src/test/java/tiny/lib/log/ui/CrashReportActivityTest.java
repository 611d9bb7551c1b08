package tiny.lib.log.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** An uncaught exception leaves a crash dump; its report screen hands the report to a mail app. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportActivityTest {
    @Test
    public void uncaughtExceptionDumpsAndReportIsSentToAnotherApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0x0002FFFF);
        assertNotNull("crash notification", n);
        Intent report = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CrashReportActivity.class.getName(), report.getComponent().getClassName());
        File crashFile = new File(report.getStringExtra("crash_file"));
        assertTrue(crashFile.length() > 0);

        CrashReportActivity activity = Robolectric.buildActivity(CrashReportActivity.class, report).setup().get();
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof CrashReportActivity.CrashDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        CrashReportActivity.CrashDialog dialog = (CrashReportActivity.CrashDialog) ShadowDialog.getLatestDialog();
        dialog.descriptionEdit.setText("it crashed on start");
        activity.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
    }
}
