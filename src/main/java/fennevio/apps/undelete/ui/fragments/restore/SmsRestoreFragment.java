/*
 * Adapts the message-restore screen to SMS. Rows of the SMS table are read either from a local
 * SQLite database (queryCursor then readCells) or through a storage-service cursor (openStore then
 * listCells). Each row becomes a MessageRecord holding the row id plus body, type, address and
 * date, and the accessor overrides give the base class those fields for display, grouping and
 * folders. Restoring starts from the action mode: the save item opens SmsExportSelectFragment,
 * whose system option calls runRestore, then restoreMessages. That method enables the SMS write
 * app op inside a progress dialog and inserts each checked cell into the system SMS provider
 * through insertSms, reporting success or failure on the UI thread.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.messaging.BaseTable;
import fennevio.apps.undelete.storage.sqlite.messaging.SmsTable;
import fennevio.apps.undelete.storage.svc.StorageServiceConnector;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.fragments.SmsExportSelectFragment;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs.AsyncProgressBuilder;
import tiny.lib.dialogs.Dialogs.ProgressDialogProvider;
import tiny.lib.log.TinyLog;
import tiny.lib.contacts.ContactNames;
import tiny.lib.phone.PhoneNumbers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public final class SmsRestoreFragment
        extends MessageRestoreFragment {
    @Override
    protected FileType[] getFileTypes() {
        return fileTypes;
    }

    @Override
    protected String getDbFileName() {
        return databaseName;
    }

    /**
     * Two ways to open the same SmsTable: from a file path, which may throw IOException, or over a
     * DatabaseFileInterface handle, which may throw RemoteException.
     */
    @Override
    protected BaseTable openDbFileSystem(String file)
            throws IOException {
        return new SmsTable(file);
    }

    @Override
    protected BaseTable openStoreFileSystem(DatabaseFileInterface db)
            throws RemoteException {
        return new SmsTable(db);
    }

    /**
     * Sets the action bar subtitle from getAppName, and stops without error if the fragment has no
     * JobActivity or that activity has no support action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        JobActivity activity = getJobActivity();
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setSubtitle(getAppName((Bundle) null));
    }


    @Override
    public void onViewCreated(View view, Bundle icicle) {
        super.onViewCreated(view, icicle);
        // Called only after the base class has finished its view setup, with the saved state
        // passed through unchanged.
        restoreOrStartScan(icicle);
    }

    /**
     * Both query paths select every column of the SMS table with no filter or ordering; readCells
     * and listCells then pick the columns they need by name.
     */
    @Override
    protected Cursor queryCursor(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + SmsTable.COLUMNS.getTableName(), (String[]) null);
        return cursor;
    }

    @Override
    protected DatabaseCursor openStore(DatabaseFileInterface db)
            throws RemoteException {
        DatabaseCursor cursor = db.query("SELECT * FROM " + SmsTable.COLUMNS.getTableName(), (String[]) null);
        return cursor;
    }

    /**
     * A missing or non-string address gives an empty string, so callers never receive null.
     */
    @Override
    protected String getCellAddress(ValueSource cell) {
        Object object = cell.fetchValue(SmsTable.COLUMNS.getAddressColumn());
        if (!(object instanceof String)) {
            object = null;
        }
        String string = (String) object;
        if (string == null) {
            return "";
        }
        return string;
    }

    /**
     * Groups are keyed by the PhoneNumbers-normalized address rather than the raw address text.
     */
    @Override
    protected String getGroupKey(String address) {
        String key = PhoneNumbers.normalize(address);
        return key;
    }

    /**
     * Copies every row of a local SQLite cursor into a MessageRecord with the row id and the four
     * SMS fields; column indexes are looked up once before the loop, and an empty cursor
     * (moveToFirst false) gives an empty list.
     */
    @Override
    protected List<ValueSource> readCells(Cursor cursor) {
        int indexBody = cursor.getColumnIndex("body");
        int indexAddress = cursor.getColumnIndex("address");
        int indexDate = cursor.getColumnIndex("date");
        int indexType = cursor.getColumnIndex("type");
        int indexId = cursor.getColumnIndex("_id");
        List<ValueSource> results = new ArrayList<ValueSource>();
        if (cursor.moveToFirst()) {
            do {
                MessageRecord msgRecord = new MessageRecord(cursor.getLong(indexId), MapsKt.mapOf(
                        TuplesKt.to(SmsTable.COLUMNS.getBodyColumn(), cursor.getString(indexBody)),
                        TuplesKt.to(SmsTable.COLUMNS.getTypeColumn(), Integer.valueOf(cursor.getInt(indexType))),
                        TuplesKt.to(SmsTable.COLUMNS.getAddressColumn(), cursor.getString(indexAddress)),
                        TuplesKt.to(SmsTable.COLUMNS.getDateColumn(), Long.valueOf(cursor.getLong(indexDate)))
                ));
                results.add(msgRecord);
            } while (cursor.moveToNext());
        }
        // Unlike listCells, nothing is dropped here: every row read is returned.
        List<ValueSource> cells = CollectionsKt.toList(results);
        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Found " + cells.size() + " existing messages", (Throwable) null);
        }
        return cells;
    }

    /**
     * Same row-to-record mapping as readCells, but over the storage-service cursor and with column
     * names taken from SmsTable.COLUMNS.
     */
    @Override
    protected List<ValueSource> listCells(DatabaseCursor cursor)
            throws RemoteException {
        int indexBody = cursor.getColumnIndex(SmsTable.COLUMNS.getBodyColumn());
        int indexAddress = cursor.getColumnIndex(SmsTable.COLUMNS.getAddressColumn());
        int indexDate = cursor.getColumnIndex(SmsTable.COLUMNS.getDateColumn());
        int indexType = cursor.getColumnIndex(SmsTable.COLUMNS.getTypeColumn());
        int indexId = cursor.getColumnIndex("_id");
        List<ValueSource> results = new ArrayList<ValueSource>();
        if (cursor.moveToFirst()) {
            do {
                MessageRecord msgRecord = new MessageRecord(cursor.getLong(indexId), MapsKt.mapOf(
                        TuplesKt.to(SmsTable.COLUMNS.getBodyColumn(), cursor.getString(indexBody)),
                        TuplesKt.to(SmsTable.COLUMNS.getTypeColumn(), Integer.valueOf(cursor.getInt(indexType))),
                        TuplesKt.to(SmsTable.COLUMNS.getAddressColumn(), cursor.getString(indexAddress)),
                        TuplesKt.to(SmsTable.COLUMNS.getDateColumn(), Long.valueOf(cursor.getLong(indexDate)))
                ));
                results.add(msgRecord);
            } while (cursor.moveToNext());
        }
        // Example: 10 rows where addCellIfNew returns false for 3 give 7 records and log "Found 7
        // messages".
        List<ValueSource> allCells = CollectionsKt.toList(results);
        // Keep only records the base fragment accepts as new
        List<ValueSource> newCells = new ArrayList<ValueSource>();
        for (ValueSource record : allCells) {
            if (addCellIfNew(record)) {
                newCells.add(record);
            }
        }
        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Found " + newCells.size() + " messages", (Throwable) null);
        }
        return newCells;
    }

    /**
     * Builds one row for the system SMS provider. Address comes from getCellName, so a missing
     * address becomes "<unknown>"; date from getCellDate, 0 if absent; body from getCellSubject,
     * "<no data>" if absent. Type is copied when it is an Integer and 1 otherwise, and read is set
     * to 1.
     */
    private final void insertSms(ValueSource item) {
        // Analytics errors are swallowed so they cannot stop the insert; this event is logged once
        // per message, on top of the one in restoreMessages.
        try {
            Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "SMS"));
        } catch (Throwable e) {
        }

        final ContentResolver cr = AppContext.instance.getContentResolver();
        final ContentValues cv = new ContentValues(5);

        cv.put("address", getCellName(item));
        cv.put("date", Long.valueOf(getCellDate(item)));
        cv.put("body", getCellSubject(item).toString());

        Object typeObj = item.fetchValue(SmsTable.COLUMNS.getTypeColumn());
        Integer result = (typeObj instanceof Integer) ? (Integer) typeObj : null;
        cv.put("type", (result != null) ? result : Integer.valueOf(1));

        cv.put("read", Integer.valueOf(1));
        // Any exception from insert propagates to the catch in restoreSelected, which ends the
        // whole batch.
        cr.insert(ContactNames.Contracts.Sms.CONTENT_URI, cv);
    }

    private final void restoreMessages() {
        try {
            Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "SMS"));
        } catch (Throwable e) {
        }

        // The group list is read once, before the dialog runs, and the listener works on that
        // list.
        final List<CellGroup> cells = getFsRefMap().getGroups();
        AppContext.instance.getStore();
        AsyncProgressBuilder builder = new AsyncProgressBuilder();
        builder.setTitle(R.string.working);
        builder.setMessage(R.string.exporting_data);
        builder.setReadyListener(
                        new Function1<AsyncProgressBuilder.ProgressUpdater, Unit>() {

                            // Enables the SMS write app op, then handles only groups that pass the
                            // HasCheckedItems filter. For each one it keeps the selection keys
                            // whose value is true, sorts them, and inserts the cell at each key's
                            // position.
                            public final void restoreSelected(final AsyncProgressBuilder.ProgressUpdater updater) {
                                try {
                                    // App op 15 (write SMS), mode 0 (allowed)
                                    StorageServiceConnector.getInstance().setAppOpsMode(15,
                                            android.os.Process.myUid(), AppContext.instance.getPackageName(), 0);
                                    final Iterator groups = SequencesKt.filter(CollectionsKt.asSequence(cells), HasCheckedItems.INSTANCE).iterator();
                                    while (groups.hasNext()) {
                                        final CellGroup grpRef = (CellGroup) groups.next();
                                        final Map<Integer, Boolean> selection = (Map) grpRef.getSelection();
                                        // Example: selection {4=true, 1=false, 2=true} keeps {4,
                                        // 2} in LinkedHashMap order, and sorting gives [2, 4], so
                                        // cell 2 and then cell 4 are inserted.
                                        final Map selected = (Map) new LinkedHashMap();
                                        for (final Map.Entry entry : selection.entrySet()) {
                                            if ((Boolean) entry.getValue()) {
                                                selected.put(entry.getKey(), entry.getValue());
                                            }
                                        }
                                        final Collection itemIds = (Collection) new ArrayList(selected.size());
                                        for (final Object selectedEntry : selected.entrySet()) {
                                            itemIds.add(Integer.valueOf(((Number) ((Map.Entry) selectedEntry).getKey()).intValue()));
                                        }
                                        final List<Integer> distinct = CollectionsKt.sorted((List<Integer>) itemIds);
                                        // Keys are used directly as positions in the group's cell
                                        // list.
                                        for (int itemId : distinct) {
                                            restoreEntry(
                                                    SmsRestoreFragment.this,
                                                    (ValueSource) grpRef.getCells().get(itemId));
                                        }
                                    }
                                    // Success is signalled only after every group has been
                                    // processed. Any exception from setAppOpsMode or an insert
                                    // skips the remaining messages and runs ExportFailedAction on
                                    // the UI thread instead.
                                    TaskKt.runOnUi(SmsRestoreFragment.this, ExportSuccessAction.INSTANCE);
                                } catch (final Exception e) {
                                    final Future t = TaskKt.runOnUi(SmsRestoreFragment.this, ExportFailedAction.INSTANCE);
                                    if (t instanceof CharSequence) {
                                        LogKt.logWarningForClass(updater, (CharSequence) t, e);
                                    } else {
                                        LogKt.logWarningForClass(updater, "Error", e);
                                    }
                                }
                            }

                            // Entry point the progress dialog calls with its updater; Unit is
                            // returned to satisfy the Kotlin function type.
                            @Override
                            public Unit invoke(AsyncProgressBuilder.ProgressUpdater progressUpdater) {
                                restoreSelected(progressUpdater);
                                return Unit.INSTANCE;
                            }
                        }
                );
        new ProgressDialogProvider(builder).create();
    }

    /**
     * Only the save item is handled here. The dialog's file option goes to exportMessages and its
     * system option to runRestore; every other item falls through to the base class.
     */
    @Override
    protected void onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_item_save_menu:
                SmsExportSelectFragment fragment = new SmsExportSelectFragment();
                fragment.setOnRestoreToFileClick(new Function0<Unit>() {
                    public final void dismissSelection() {
                        SmsRestoreFragment.this.exportMessages();
                    }

                    public Unit invoke() {
                        dismissSelection();
                        return Unit.INSTANCE;
                    }
                });
                fragment.setOnRestoreToSystemLogClick(new Function0<Unit>() {
                    public final void restoreAll() {
                        runRestore(SmsRestoreFragment.this);
                    }

                    public Unit invoke() {
                        restoreAll();
                        return Unit.INSTANCE;
                    }
                });
                fragment.show(getActivity().getSupportFragmentManager(), SmsExportSelectFragment.Companion.getTag());
                break;

            default:
                super.onActionItemClicked(actionMode, menuItem);
        }

    }

    /**
     * Returns "<no data>" when the body is missing or not a string; insertSms writes this text as
     * the body.
     */
    @Override
    protected CharSequence getCellSubject(ValueSource item) {
        Object object = item.fetchValue(SmsTable.COLUMNS.getBodyColumn());
        if (!(object instanceof String)) {
            object = null;
        }
        String string = (String) object;
        return (string != null) ? string : "<no data>";
    }

    /**
     * Accepts any Number, so both an Integer and a Long date work; a missing or non-numeric date
     * gives 0.
     */
    @Override
    protected long getCellDate(ValueSource item) {
        Object object = item.fetchValue(SmsTable.COLUMNS.getDateColumn());
        if (!(object instanceof Number)) {
            object = null;
        }
        Number number = (Number) object;
        if (number != null) {
            return number.longValue();
        }
        return 0;
    }

    /**
     * Unlike getCellAddress, which returns an empty string, a missing address here becomes
     * "<unknown>", and that text is what insertSms writes back as the address.
     */
    @Override
    protected String getCellName(ValueSource item) {
        Object object = item.fetchValue(SmsTable.COLUMNS.getAddressColumn());
        if (!(object instanceof String)) {
            object = null;
        }
        String string = (String) object;
        if (string == null) {
            return "<unknown>";
        }
        return string;
    }

    /**
     * Type 1 maps to Inbox. Every other value, including null or a Long 1, maps to OutBox, because
     * areEqual compares against an Integer 1.
     */
    @Override
    protected MessageFolder getCellFolder(ValueSource item) {
        MessageFolder messageFolder;
        if (Intrinsics.areEqual(item.fetchValue(SmsTable.COLUMNS.getTypeColumn()), Integer.valueOf(1))) {
            messageFolder = MessageFolder.Inbox;
        } else {
            messageFolder = MessageFolder.OutBox;
        }
        return messageFolder;
    }

    /**
     * Fixed at construction and returned by getFileTypes and getDbFileName.
     */
    private final FileType[] fileTypes = new FileType[]{FileType.MESSAGES_DB};
    private final String databaseName = SmsTable.COLUMNS.getDbName();

    /**
     * Static helpers that forward to the private restoreMessages and insertSms; the anonymous
     * callbacks above call through them.
     */
    public static final void runRestore(SmsRestoreFragment $this) {
        $this.restoreMessages();
    }

    public static final void restoreEntry(SmsRestoreFragment $this, ValueSource item) {
        $this.insertSms(item);
    }
}
