/*
 * Creates an SMS database of six messages from two contacts, deletes two of them, and opens the
 * restore screen on it, stepping the main looper one task at a time so a message can be checked
 * while the scan is still adding rows. It then checks that the one checked message is the only one
 * exported after the scan re-sorts the list, that selecting everything exports all six, and that
 * restoring inserts six rows into the SMS store. Database setup, the Save chooser, selection and
 * preview reading come from CallLogRestoreTest.
 */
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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.AppDataRestoreActivity;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.fragments.SmsExportSelectFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import tiny.lib.contacts.ContactNames;

/** SMS, the remaining and the deleted ones, are listed by contact, and through Save exported to HTML and restored to the system. */
@RunWith(RobolectricTestRunner.class)
public class SmsRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Total number of message cells across all groups.
     */
    private static int cells(List<CellGroup> groups) {
        int n = 0;
        for (CellGroup g : groups)
            n += g.getCells().size();
        return n;
    }

    /** Runs the main looper's tasks one at a time until done: unlike idle(), it stops between two messages the scan hands over. */
    private static void step(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 6000 rounds; while the looper has work, exactly one task runs, otherwise the
        // loop sleeps 5 ms so the scan thread can post more.
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
        }
        // Fails if the round limit ran out before the condition became true.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void recoveredAndRemainingMessagesAreListedExportedAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder sql = new StringBuilder("PRAGMA secure_delete=off;\nCREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, "
                + "address TEXT, person INTEGER, date INTEGER, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, "
                + "type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT);\n");
        // Message i goes to thread i%2+1 and to an address ending in i%2, so the odd messages form
        // one contact and the even ones the other, three each; the type is i%2+1 as well.
        for (int i = 1; i <= 6; i++)
            sql.append("INSERT INTO sms (thread_id, address, date, read, type, body) VALUES (" + (i % 2 + 1) + ", '+1555000200" + (i % 2)
                    + "', " + (1700000000000L + i * 60000L) + ", 1, " + (i % 2 + 1) + ", 'message number " + i + "');\n");
        // Messages 3 and 4 are deleted, one from each contact.
        sql.append("DELETE FROM sms WHERE _id IN (3, 4);\n");
        PackageInfo info = appWithDatabase(tmp.newFolder("telephony"), "mmssms.db", sql.toString());

        AppDataRestoreActivity activity = Robolectric.buildActivity(AppDataRestoreActivity.class,
                restoreIntent(app, 1, info, "SMS")).setup().get();
        SmsRestoreFragment fragment = (SmsRestoreFragment) activity.getSupportFragmentManager().findFragmentByTag("job");
        // while the scan waits to list its sixth message, message 4 is checked, the last row of its contact's three
        step(() -> cells(fragment.getFsRefMap().getGroups()) == 5);
        // Expanding every group makes its cell rows part of the list.
        fragment.getItemManager().expandAll();
        RecyclerView list = fragment.getItemsRecyclerView();
        // Measuring and laying out by hand at 480 by 800 makes the RecyclerView create and bind
        // its rows; without this pass it has no children to click.
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            // The row is found by its subject text, not by its position.
            if (row instanceof MessageRestoreFragment.CellViewHolder
                    && fragment.getCellSubject(((MessageRestoreFragment.CellViewHolder) row).getCell()).toString().equals("message number 4"))
                row.itemView.performClick();
        }
        // the scan's end sorts the messages by date: message 4 moves up a row, and it is still the one exported
        ViewGroup progress = activity.findViewById(R.id.progressView);
        // Once the progress view is empty the scan is over, and all six messages are listed.
        await(() -> progress.getChildCount() == 0);
        assertEquals(6, cells(fragment.getFsRefMap().getGroups()));
        fragment.onActionItemClicked(null, SAVE);
        String tag = SmsExportSelectFragment.Companion.getTag();
        choose(activity, tag, SmsExportSelectFragment::getPrefItemRestoreToFile);
        String one = previewedPage(app);
        // The expected value is i == 4, so every other message must be missing from this page.
        for (int i = 1; i <= 6; i++)
            assertEquals("message " + i, i == 4, one.contains("message number " + i));
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);

        // two contacts, three messages each
        List<CellGroup> groups = new ArrayList<>(fragment.getFsRefMap().getGroups());
        // Two groups, one for each address.
        assertEquals(2, groups.size());

        // every message selected, as "select all" does, and exported
        selectAll(fragment);
        // With every message selected, Save exports all six, the deleted ones included.
        fragment.onActionItemClicked(null, SAVE);
        choose(activity, tag, SmsExportSelectFragment::getPrefItemRestoreToFile);
        String html = previewedPage(app);
        for (int i = 1; i <= 6; i++)
            assertTrue("message " + i, html.contains("message number " + i));

        // restored into the system's SMS store
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        fragment.onActionItemClicked(null, SAVE);
        choose(activity, tag, SmsExportSelectFragment::getPrefItemRestoreToSystemLog);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // One insert is expected for each of the six messages.
        await(() -> resolver.getInsertStatements().size() == 6);
        List<String> bodies = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            // Each insert goes to the SMS content URI, and the bodies collected below are checked
            // for all six messages.
            assertEquals(ContactNames.Contracts.Sms.CONTENT_URI, insert.getUri());
            bodies.add(insert.getContentValues().getAsString("body"));
        }
        for (int i = 1; i <= 6; i++)
            assertTrue(bodies.contains("message number " + i));
    }
}
