/*
 * Adapts MessageRestoreFragment to Viber message databases. It supplies the file type and database
 * name, opens a ViberStore either from a file path or through a DatabaseFileInterface, and selects
 * every row of the Viber table. Each row becomes a MessageRecord, which holds the row's _id plus a
 * four-entry map. The getCell* methods read address, date, subject, name and folder back out of
 * that map, with fixed fallbacks for values that are missing or of the wrong type. Group keys are
 * normalized phone numbers. Export logs an analytics event and then defers to the base class.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.TuplesKt;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.messaging.BaseTable;
import fennevio.apps.undelete.storage.sqlite.stores.Inbox;
import fennevio.apps.undelete.storage.sqlite.messaging.ViberStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import tiny.lib.phone.PhoneNumbers;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.log.TinyLog;

public final class ViberRestoreFragment extends MessageRestoreFragment {

    /**
     * Holds a single VIBER_MESSAGES_DB entry, set in the constructor. getFileTypes hands out this
     * same array on every call.
     */
    private final FileType[] fileTypes;
    /**
     * Set from ViberStore's database name and returned by getDbFileName.
     */
    private final String tableName;

    @Override
    protected FileType[] getFileTypes() {
        return this.fileTypes;
    }

    @Override
    protected BaseTable openStoreFileSystem(DatabaseFileInterface db) throws RemoteException {
        Intrinsics.checkParameterIsNotNull(db,"db");
        // Opens the store through a DatabaseFileInterface. openDbFileSystem is the counterpart
        // that opens it from a file path instead.
        return (BaseTable) (new ViberStore(db));
    }

    @Override
    protected BaseTable openDbFileSystem(String str) throws IOException {
        Intrinsics.checkParameterIsNotNull(str, "file");
        return (BaseTable) (new ViberStore(str));
    }

    @Override
    protected String getDbFileName() {
        return this.tableName;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base setup and passes the saved state through. On a fresh creation the
        // state is null.
        restoreOrStartScan(savedInstanceState);
    }

    @Override
    protected List<ValueSource> readCells(Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        // Column indexes are looked up once per cursor, not once per row. getColumnIndex gives -1
        // for a column the table lacks.
        int indexBody    = cursor.getColumnIndex(ViberStore.Companion.getBodyColumn());
        int indexAddress    = cursor.getColumnIndex(ViberStore.Companion.getAddressColumn());
        int indexTimestamp  = cursor.getColumnIndex(ViberStore.Companion.getDateColumn());
        int indexType = cursor.getColumnIndex(ViberStore.Companion.getTypeColumn());
        int indexId = cursor.getColumnIndex("_id");
        Collection arrayList = new ArrayList();
        // moveToFirst is false on an empty cursor, so an empty table yields an empty list rather
        // than an error.
        if (cursor.moveToFirst()) {
            do {
                // Each row becomes a fixed four-entry map keyed by Inbox.COLUMNS names. The type
                // is boxed as an Integer and the date as a Long.
                Map<String, Object> map = MapsKt.mapOf(TuplesKt.to(Inbox.COLUMNS.getBodyKey(), cursor.getString(indexBody)), TuplesKt.to(Inbox.COLUMNS.getTypeKey(), cursor.getInt(indexType)), TuplesKt.to(Inbox.COLUMNS.getAddressKey(), cursor.getString(indexAddress)), TuplesKt.to(Inbox.COLUMNS.getDateKey(), cursor.getLong(indexTimestamp)));
                // The record's id comes from the row's _id column and is kept apart from the map.
                arrayList.add(new MessageRecord(cursor.getLong(indexId), map));
            } while (cursor.moveToNext());
        }
        // Copies the collected records into a new list, which is both logged and returned.
        List result = kotlin.collections.CollectionsKt.toList((Iterable) arrayList);
        // The log message is built only when debug logging is on.
        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Found " + result.size() + " existing messages", (Throwable) null);
        }
        return result;
    }

    /**
     * Walks the DatabaseCursor type that openStore returns, in the same way readCells walks a
     * platform Cursor. Here the map keys are ViberStore's own column names, which are the names
     * the getCell* accessors look up.
     */
    @Override
    protected List<ValueSource> listCells(DatabaseCursor cursor) throws RemoteException{
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        int indexBody    = cursor.getColumnIndex(ViberStore.Companion.getBodyColumn());
        int indexAddress    = cursor.getColumnIndex(ViberStore.Companion.getAddressColumn());
        int indexTimestamp  = cursor.getColumnIndex(ViberStore.Companion.getDateColumn());
        int indexType = cursor.getColumnIndex(ViberStore.Companion.getTypeColumn());
        int indexId = cursor.getColumnIndex("_id");
        Collection arrayList = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                // getInt and getLong box the type as an Integer and the date as a Long. Those are
                // the types getCellFolder's Integer test and getCellDate's Number test accept.
                Map<String, Object> map = MapsKt.mapOf(TuplesKt.to(ViberStore.Companion.getBodyColumn(), cursor.getString(indexBody)), TuplesKt.to(ViberStore.Companion.getTypeColumn(), cursor.getInt(indexType)), TuplesKt.to(ViberStore.Companion.getAddressColumn(), cursor.getString(indexAddress)), TuplesKt.to(ViberStore.Companion.getDateColumn(), cursor.getLong(indexTimestamp)));
                arrayList.add(new MessageRecord(cursor.getLong(indexId), map));
            } while (cursor.moveToNext());
        }
        List result = kotlin.collections.CollectionsKt.toList((Iterable) arrayList);
        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Found " + result.size() + " existing messages", (Throwable) null);
        }
        return result;
    }

    @Override
    protected String getCellAddress(ValueSource cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // A missing entry, or one that is not a String, yields the empty string, so this never
        // returns null.
        Object value = cell.fetchValue(ViberStore.Companion.getAddressColumn());
        if (!(value instanceof String)) {
            value = null;
        }
        String str = (String) value;
        if (str != null) {
            return str;
        }

        return "";
    }

    @Override
    protected String getGroupKey(String address){
        Intrinsics.checkParameterIsNotNull(address,"address");
        // Addresses that normalize to the same string share one group key. The check that follows
        // throws if normalize returns null.
        String formatPhoneNumberToRaw = PhoneNumbers.normalize(address);
        Intrinsics.checkExpressionValueIsNotNull((Object)formatPhoneNumberToRaw,"PhoneNumbers.normalize(address)");
        return formatPhoneNumberToRaw;
    }

    @Override
    protected Cursor queryCursor(SQLiteDatabase db){
        Intrinsics.checkParameterIsNotNull(db,"db");
        // Selects every column of every row in the Viber table. There is no filter and no ORDER
        // BY, so row order is whatever SQLite returns.
        Cursor cursor = db.rawQuery("SELECT * FROM "+ViberStore.Companion.getTableName(), null);
        Intrinsics.checkExpressionValueIsNotNull((Object)cursor, "db.rawQuery(\"SELECT * FR…ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    @Override
    protected DatabaseCursor openStore(DatabaseFileInterface db) throws RemoteException{
        Intrinsics.checkParameterIsNotNull(db,"db");
        // The same query as queryCursor, issued through DatabaseFileInterface instead of an open
        // SQLiteDatabase.
        DatabaseCursor cursor = db.query("SELECT * FROM "+ ViberStore.Companion.getTableName(), null);
        Intrinsics.checkExpressionValueIsNotNull((Object)cursor, "db.rawQuery(\"SELECT * FR…ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    @Override
    protected long getCellDate(ValueSource item){
        Intrinsics.checkParameterIsNotNull(item,"item");
        // Any Number is accepted, so an Integer or a Long both work. A missing or non-numeric date
        // becomes 0.
        Object value = item.fetchValue(ViberStore.Companion.getDateColumn());
        if (!(value instanceof Number)) {
            value = null;
        }

        Number number = (Number) value;
        if (number != null) {
            return number.longValue();
        }

        return 0;
    }

    @Override
    protected CharSequence getCellSubject(ValueSource item){
        Intrinsics.checkParameterIsNotNull(item,"item");
        // When both body and description are Strings, they are joined with a newline; for example,
        // "Hi" and "photo" give the two lines Hi and photo. Otherwise whichever one exists is
        // returned, and if neither exists the result is the empty string.
        Object value = item.fetchValue(ViberStore.Companion.getBodyColumn());
        if (!(value instanceof String)) {
            value = null;
        }

        String str1 = (String) value;
        Object value2 = item.fetchValue(ViberStore.Companion.getDescriptionColumn());
        if (!(value2 instanceof String)) {
            value2 = null;
        }

        String str2 = (String) value2;

        if ((null != str1) && (null != str2))  return str1+"\n"+str2;
        if (null != str1)                       return str1;
        if (null != str2)                       return str2;

        return "";

    }

    @Override
    protected String getCellName(ValueSource item){
        Intrinsics.checkParameterIsNotNull(item,"item");
        // Unlike getCellAddress, the fallback here is the literal <unknown> rather than the empty
        // string.
        Object value = item.fetchValue(ViberStore.Companion.getAddressColumn());
        if (!(value instanceof String)) {
            value = null;
        }

        String str = (String) value;
        if (str != null) {
            return str;
        }

        return "<unknown>";
    }

    @Override
    protected MessageFolder getCellFolder(ValueSource item){
        Intrinsics.checkParameterIsNotNull(item,"item");
        // Only an Integer counts; a missing value, or any other type including Long, is read as 0.
        // Zero means Inbox and every other value means OutBox, so a type of 1 or -1 both land in
        // OutBox.
        Object value = item.fetchValue(ViberStore.Companion.getTypeColumn());
        if (!(value instanceof Integer)) {
            value = null;
        }
        int i = 0;
        Integer n = (Integer) value;

        if(null != n) {
            i = n;
        }
        return ((i != 0) ? MessageFolder.OutBox : MessageFolder.Inbox);
    }

    public ViberRestoreFragment() {
        super();
        this.fileTypes = new FileType[]{(FileType) FileType.VIBER_MESSAGES_DB};
        this.tableName = ViberStore.Companion.getDatabaseName();
    }

    @Override
    protected void exportMessages() {
        try {
            // The analytics call sits in a try that swallows every Throwable, so a failing
            // analytics call never stops the export. The base export always runs afterwards.
            Answers.getInstance()
                   .logCustom(new CustomEvent("App data restore")
                   .putCustomAttribute("Application", "Viber")
            );
        } catch (Throwable e) {
        }

        super.exportMessages();
    }

}
