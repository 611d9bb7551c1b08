package fennevio.apps.undelete.ui.fragments.restore;

import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.appWithDatabase;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.SAVE;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.await;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.choose;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.previewedPage;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.restoreIntent;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.selectAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import fennevio.apps.undelete.ui.AppDataRestoreActivity;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.fragments.SmsExportSelectFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import tiny.lib.contacts.ContactNames;

/** SMS, the remaining and the deleted ones, are listed by contact, and through Save exported to HTML and restored to the system. */
@RunWith(RobolectricTestRunner.class)
public class SmsRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int cells(List<CellGroup> groups) {
        int n = 0;
        for (CellGroup g : groups)
            n += g.getCells().size();
        return n;
    }

    @Test
    public void recoveredAndRemainingMessagesAreListedExportedAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sql = new StringBuilder("PRAGMA secure_delete=off;\nCREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, "
                + "address TEXT, person INTEGER, date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, "
                + "type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT);\n");
        for (int i = 1; i <= 6; i++)
            sql.append("INSERT INTO sms (thread_id, address, date, read, type, body) VALUES (" + (i % 2 + 1) + ", '+1555000200" + (i % 2)
                    + "', " + (1700000000000L + i * 60000L) + ", 1, " + (i % 2 + 1) + ", 'message number " + i + "');\n");
        sql.append("DELETE FROM sms WHERE _id IN (3, 4);\n");
        PackageInfo info = appWithDatabase(tmp.newFolder("telephony"), "mmssms.db", sql.toString());

        AppDataRestoreActivity activity = Robolectric.buildActivity(AppDataRestoreActivity.class,
                restoreIntent(app, 1, info, "SMS")).setup().get();
        SmsRestoreFragment fragment = (SmsRestoreFragment) activity.getSupportFragmentManager().findFragmentByTag("job");
        await(() -> cells(fragment.getFsRefMap().getGroups()) == 6);
        // two contacts, three messages each
        List<CellGroup> groups = new ArrayList<>(fragment.getFsRefMap().getGroups());
        assertEquals(2, groups.size());

        // every message selected, as "select all" does, and exported
        selectAll(fragment);
        fragment.onActionItemClicked(null, SAVE);
        String tag = SmsExportSelectFragment.Companion.getTag();
        choose(activity, tag, SmsExportSelectFragment::getPrefItemRestoreToFile);
        String html = previewedPage(app);
        for (int i = 1; i <= 6; i++)
            assertTrue("message " + i, html.contains("message number " + i));

        // restored into the system's SMS store
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        fragment.onActionItemClicked(null, SAVE);
        choose(activity, tag, SmsExportSelectFragment::getPrefItemRestoreToSystemLog);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        await(() -> resolver.getInsertStatements().size() == 6);
        List<String> bodies = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            assertEquals(ContactNames.Contracts.Sms.CONTENT_URI, insert.getUri());
            bodies.add(insert.getContentValues().getAsString("body"));
        }
        for (int i = 1; i <= 6; i++)
            assertTrue(bodies.contains("message number " + i));
    }
}
