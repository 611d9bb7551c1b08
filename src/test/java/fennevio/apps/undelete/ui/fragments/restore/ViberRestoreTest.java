/*
 * Builds a six-row SQLite messages table in a temporary app folder and deletes two rows with
 * secure_delete off. It then opens AppDataRestoreActivity on that data and checks what
 * ViberRestoreFragment recovers. The test waits until the fragment's fsRefMap holds two groups
 * with six cells between them, checks three cells per group, selects everything, exports, and
 * looks for every message text in the previewed HTML page. The helpers for the intent, the
 * database folder, polling, selection and reading the preview come from CallLogRestoreTest.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.appWithDatabase;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.await;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.previewedPage;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.restoreIntent;
import static fennevio.apps.undelete.ui.fragments.restore.CallLogRestoreTest.selectAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fennevio.apps.undelete.ui.AppDataRestoreActivity;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.util.AppStorage;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Viber messages, the remaining and the deleted ones, are listed by contact and exported to HTML. */
@RunWith(RobolectricTestRunner.class)
public class ViberRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recoveredAndRemainingMessagesAreListedByContactAndExported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // secure_delete=off keeps SQLite from overwriting deleted rows with zeros, so rows 2 and 5
        // still have their bytes in the file after the DELETE below.
        StringBuilder sql = new StringBuilder("PRAGMA secure_delete=off;\nCREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "address TEXT, date LONG, type INTEGER, body TEXT, description TEXT, opened INTEGER DEFAULT 0);\n");
        // The rows alternate between two addresses by i % 2. Odd i (1, 3, 5) get the address
        // ending in 1 and type 1, and even i (2, 4, 6) get the address ending in 0 and type 0.
        // Dates are one minute apart.
        for (int i = 1; i <= 6; i++)
            sql.append("INSERT INTO messages (address, date, type, body) VALUES ('+3861000" + (i % 2) + "', "
                    + (1400000000000L + i * 60000L) + ", " + (i % 2) + ", 'viber text " + i + "');\n");
        // Removes one row from each address, since 2 is even and 5 is odd. Each group can reach
        // three cells only if its deleted row is listed again.
        sql.append("DELETE FROM messages WHERE _id IN (2, 5);\n");
        AppDataRestoreActivity activity = Robolectric.buildActivity(AppDataRestoreActivity.class,
                // read as root, through the storage service
                restoreIntent(app, 3, appWithDatabase(tmp.newFolder("viber"), "viber_messages", sql.toString()), "Viber")
                        .putExtra(AppStorage.INSTANCE.getAppResolvedKey(), false)).setup().get();
        // The fragment is looked up under the tag "job". The cast fails if the activity put
        // another fragment there.
        ViberRestoreFragment fragment = (ViberRestoreFragment) activity.getSupportFragmentManager().findFragmentByTag("job");
        // Loading is polled rather than assumed done. Because && short-circuits, get(1) is reached
        // only once size() == 2 holds.
        await(() -> fragment.getFsRefMap().getGroups().size() == 2
                && fragment.getFsRefMap().getGroups().get(0).getCells().size() + fragment.getFsRefMap().getGroups().get(1).getCells().size() == 6);

        for (CellGroup g : fragment.getFsRefMap().getGroups())
            assertEquals(3, g.getCells().size());
        // Export works on the selection, so every cell is selected first.
        selectAll(fragment);
        fragment.exportMessages();
        // previewedPage returns the HTML the export opened for preview.
        String html = previewedPage(app);
        for (int i = 1; i <= 6; i++)
            assertTrue("message " + i, html.contains("viber text " + i));
    }
}
