/*
 * Builds a call-log database with the sqlite3 tool, deleting two of six rows with secure_delete
 * off so their bytes are left in the file. It then opens AppDataRestoreActivity on that database
 * and checks three things: all six calls are listed, they are exported to an HTML page, and they
 * are inserted into the system call log. The static helpers are shared with SmsRestoreTest:
 * polling, database setup, the Save chooser, select all, reading the preview page and building the
 * restore intent. Save opens a chooser fragment found by its tag, so the test waits for that
 * fragment to close before pressing Save a second time.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.provider.CallLog;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.AppDataRestoreActivity;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.base.SelectableAdapter;
import fennevio.apps.undelete.util.AppStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;

/** The call log's rows, the remaining and the deleted ones, are listed, and through Save exported to HTML and restored to the system. */
@RunWith(RobolectricTestRunner.class)
public class CallLogRestoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * At most 500 rounds of 20 ms, about ten seconds; the main looper is drained before each
     * check, so UI work that has been posted is seen.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The app's data folder with databases/name made by the sqlite3 tool from the given SQL. */
    static PackageInfo appWithDatabase(File dataDir, String name, String sql) throws Exception {
        File db = new File(dataDir, "databases/" + name);
        db.getParentFile().mkdirs();
        // The SQL goes in on stdin and the output is merged, so sqlite3's error text becomes the
        // assertion message whenever the exit code is not 0.
        Process p = new ProcessBuilder("sqlite3", db.getPath()).redirectErrorStream(true).start();
        p.getOutputStream().write(sql.getBytes(StandardCharsets.UTF_8));
        // Closing stdin ends sqlite3's input, so it exits and waitFor can return.
        p.getOutputStream().close();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        // Only applicationInfo.dataDir is filled in, pointing at the folder that holds
        // databases/name; every other field keeps its default.
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.dataDir = dataDir.getPath();
        return info;
    }

    /**
     * Fake menu item that carries only the Save id; tests pass it to onActionItemClicked with a
     * null action mode.
     */
    static final RoboMenuItem SAVE = new RoboMenuItem(R.id.menu_item_save_menu);

    /** Clicks one of the two choices of the chooser that Save opened, found by its tag. */
    static <F> void choose(FragmentActivity activity, String tag, Function<F, Preference> choice) throws InterruptedException {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // F is the chooser fragment's type, and the function picks which of its preferences to
        // press; the press calls the preference's click listener directly.
        Preference item = choice.apply((F) activity.getSupportFragmentManager().findFragmentByTag(tag));
        item.getOnPreferenceClickListener().onPreferenceClick(item);
    }

    /** Selects every message of the fragment's groups, as "select all" does. */
    static void selectAll(MessageRestoreFragment fragment) {
        // Sets all three kinds of selection state: each group's checked flag, each position in the
        // group's selection, and the map's shared list of selected items.
        for (CellGroup g : fragment.getFsRefMap().getGroups()) {
            g.setChecked(true);
            for (int pos = 0; pos < g.getCells().size(); pos++) {
                g.getSelection().put(pos, true);
                fragment.getFsRefMap().getSelectedItems().add(g.getCells().get(pos));
            }
        }
    }

    /** The HTML that the next started activity, the export's preview, opens. */
    static String previewedPage(Application app) throws InterruptedException, java.io.IOException {
        Intent[] preview = new Intent[1];
        await(() -> (preview[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The preview intent carries the exported page's path under the file name key, and the
        // page is read as UTF-8.
        return new String(Files.readAllBytes(new File(preview[0].getStringExtra(AppStorage.INSTANCE.getFileNameKey())).toPath()), StandardCharsets.UTF_8);
    }

    static Intent restoreIntent(Application app, int type, PackageInfo info, String name) {
        // Besides the type, name and package info, the intent marks the app as resolved.
        return new Intent(app, AppDataRestoreActivity.class)
                .putExtra(AppStorage.INSTANCE.getAppTypeKey(), type)
                .putExtra(AppStorage.INSTANCE.getAppResolvedKey(), true)
                .putExtra(AppStorage.INSTANCE.getAppNameKey(), name)
                .putExtra(AppStorage.INSTANCE.getAppPackageInfoKey(), info);
    }

    @Test
    public void recoveredAndRemainingCallsAreListedExportedAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // secure_delete off leaves the bytes of deleted rows in the file for the scan to find.
        StringBuilder sql = new StringBuilder("PRAGMA secure_delete=off;\nCREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
                + "date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT);\n");
        // Call i has a number ending in i, a time i minutes later than the base, a duration of
        // 10*i and type i%3+1; for example i=1 gives type 2 and i=3 gives type 1.
        for (int i = 1; i <= 6; i++)
            sql.append("INSERT INTO calls (number, date, duration, type, new, name) VALUES ('+1555000100" + i + "', "
                    + (1600000000000L + i * 60000L) + ", " + (i * 10) + ", " + (i % 3 + 1) + ", 0, NULL);\n");
        // Rows 2 and 5 are deleted, so four calls remain as rows and two exist only as leftover
        // bytes.
        sql.append("DELETE FROM calls WHERE _id IN (2, 5);\n");
        // another table of the same file, emptied: its rows are no calls
        sql.append("CREATE TABLE packages (_id INTEGER PRIMARY KEY AUTOINCREMENT, package TEXT NOT NULL);\n"
                + "INSERT INTO packages (package) VALUES ('com.example.sync'), ('org.example.chat');\nDELETE FROM packages;\n");
        // Both tables live in one file; the emptied packages table must not add rows to the call
        // list.
        PackageInfo info = appWithDatabase(tmp.newFolder("contacts"), "contacts2.db", sql.toString());

        AppDataRestoreActivity activity = Robolectric.buildActivity(AppDataRestoreActivity.class,
                restoreIntent(app, 0, info, "Calls")).setup().get();
        // The activity adds the restore fragment under the tag "job".
        CallLogRestoreFragment fragment = (CallLogRestoreFragment) activity.getSupportFragmentManager().findFragmentByTag("job");
        SelectableAdapter<ValueSource, ?> adapter = (SelectableAdapter<ValueSource, ?>) fragment.getItemsView().getAdapter();
        ViewGroup progress = activity.findViewById(R.id.progressView);
        // The progress view has no children once loading ends; after that, a count of six means
        // both deleted calls were found and none of the packages rows were taken as calls.
        await(() -> progress.getChildCount() == 0);
        assertEquals(6, adapter.getItemCount());

        // all six calls, the two deleted ones too, selected and exported to an HTML page
        java.lang.reflect.Method items = adapter.getClass().getMethod("getItems");
        // Every item the adapter holds, read through its getItems method, is selected.
        items.setAccessible(true);
        for (ValueSource call : (List<ValueSource>) items.invoke(adapter))
            adapter.setItemSelected(call, true);
        // Save with a null action mode opens the export chooser that choose() waits for.
        fragment.onActionItemClicked(null, SAVE);
        String tag = CallLogRestoreFragment.ExportSelectFragment.Companion.getTag();
        choose(activity, tag, CallLogRestoreFragment.ExportSelectFragment::getPrefItemRestoreToFile);
        Intent[] preview = new Intent[1];
        await(() -> (preview[0] = shadowOf(app).getNextStartedActivity()) != null);
        String page = preview[0].getStringExtra(AppStorage.INSTANCE.getFileNameKey());
        // The page is written under Documents/Undeleter with a name that starts with Calls_ and
        // ends in .html.
        assertTrue(page, page.matches(".*/Documents/Undeleter/Calls_[^/]*\\.html"));
        String html = new String(Files.readAllBytes(new File(page).toPath()), StandardCharsets.UTF_8);
        // The page shows the numbers formatted as 555-000-100i, and all six must appear, the
        // deleted ones too.
        for (int i = 1; i <= 6; i++)
            assertTrue("call " + i, html.contains("555-000-100" + i));
        // every div is closed, the footer is not nested in the calls
        assertEquals(html.split("<div", -1).length, html.split("</div>", -1).length);

        // restored into the system's call log
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        // Save is pressed again only after the first chooser has gone, so choose() finds the new
        // one.
        fragment.onActionItemClicked(null, SAVE);
        choose(activity, tag, CallLogRestoreFragment.ExportSelectFragment::getPrefItemRestoreToSystemLog);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // One insert is expected for each of the six selected calls.
        await(() -> resolver.getInsertStatements().size() == 6);
        List<String> numbers = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            // Each insert goes to the call log's content URI, with the number stored in its raw +1
            // form.
            assertEquals(CallLog.Calls.CONTENT_URI, insert.getUri());
            ContentValues values = insert.getContentValues();
            numbers.add(values.getAsString("number"));
        }
        for (int i = 1; i <= 6; i++)
            assertTrue(numbers.contains("+1555000100" + i));
    }
}
