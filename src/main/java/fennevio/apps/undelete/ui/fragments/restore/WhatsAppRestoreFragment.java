/*
 * Adapts MessageRestoreFragment to WhatsApp message databases. It supplies the WHATSAPP_MESSAGES
 * file type and the database name, opens a WhatsAppStore from a path or through a
 * DatabaseFileInterface, and selects every row of its table. Each row becomes a MessageRecord
 * holding the row's _id plus a map of message data, from-me flag, remote JID and timestamp. The
 * getCell* methods read those entries back, with fallbacks for values that are missing or of the
 * wrong type. getCellAddress cuts the JID at its '@', and getGroupKey normalizes an address
 * through PhoneNumbers. Export logs an analytics event before deferring to the base class.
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
import kotlin.jvm.internal.Ref;
import kotlin.TuplesKt;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.messaging.BaseTable;
import fennevio.apps.undelete.storage.sqlite.messaging.WhatsAppStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import tiny.lib.phone.PhoneNumbers;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.log.TinyLog;

public final class WhatsAppRestoreFragment extends MessageRestoreFragment {

    /**
     * Holds a single WHATSAPP_MESSAGES entry, set in the constructor. The same array is returned
     * by getFileTypes every time.
     */
    private final FileType[] fileTypes;
    /**
     * Set from WhatsAppStore's database name and returned by getDbFileName.
     */
    private final String tableName;

    @Override
    protected FileType[] getFileTypes() {
        return this.fileTypes;
    }

    @Override
    protected Cursor queryCursor(SQLiteDatabase db){
        Intrinsics.checkParameterIsNotNull(db,"db");
        // Selects every column of every row in the WhatsApp table, with no filter and no ORDER BY.
        Cursor cursor = db.rawQuery("SELECT * FROM "+WhatsAppStore.Companion.getTableName(), null);
        Intrinsics.checkExpressionValueIsNotNull((Object)cursor, "db.rawQuery(\"SELECT * FR…ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    @Override
    protected DatabaseCursor openStore(DatabaseFileInterface db) throws RemoteException{
        Intrinsics.checkParameterIsNotNull(db,"db");
        // The same query as queryCursor, issued through DatabaseFileInterface; the result is the
        // DatabaseCursor type that listCells reads.
        DatabaseCursor cursor = db.query("SELECT * FROM "+ WhatsAppStore.Companion.getTableName(), null);
        Intrinsics.checkExpressionValueIsNotNull((Object)cursor, "db.rawQuery(\"SELECT * FR…ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    /**
     * Turns each row of a DatabaseCursor into a MessageRecord with four entries: data as a String,
     * from-me flag as an Integer, remote JID as a String and timestamp as a Long.
     */
    @Override
    protected List<ValueSource> listCells(DatabaseCursor cursor) throws RemoteException{
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        // Indexes are resolved once before the loop. A column the table lacks gives -1.
        int indexBody    = cursor.getColumnIndex(WhatsAppStore.Companion.getDataColumn());
        int indexAddress    = cursor.getColumnIndex(WhatsAppStore.Companion.getRemoteJidColumn());
        int indexTimestamp  = cursor.getColumnIndex(WhatsAppStore.Companion.getTimestampColumn());
        int indexType = cursor.getColumnIndex(WhatsAppStore.Companion.getFromMeColumn());
        int indexId = cursor.getColumnIndex("_id");
        Collection arrayList = new ArrayList();
        // An empty cursor makes moveToFirst return false, so the result is an empty list.
        if (cursor.moveToFirst()) {
            do {
                // Keys are the store's column names, which the getCell* accessors also use.
                Map<String, Object> map = MapsKt.mapOf(TuplesKt.to(WhatsAppStore.Companion.getDataColumn(), cursor.getString(indexBody)), TuplesKt.to(WhatsAppStore.Companion.getFromMeColumn(), cursor.getInt(indexType)), TuplesKt.to(WhatsAppStore.Companion.getRemoteJidColumn(), cursor.getString(indexAddress)), TuplesKt.to(WhatsAppStore.Companion.getTimestampColumn(), cursor.getLong(indexTimestamp)));
                // The record id is the row's _id, held outside the map.
                arrayList.add(new MessageRecord(cursor.getLong(indexId), map));
            } while (cursor.moveToNext());
        }
        // Copies the gathered records into a new list, which is logged and returned.
        List result = kotlin.collections.CollectionsKt.toList((Iterable) arrayList);
        if (TinyLog.debugEnabled) {
            LogKt.logInfoFor(this, "Found " + result.size() + " existing messages", (Throwable) null);
        }
        return result;
    }

    /**
     * Walks a platform Cursor in the same way listCells walks a DatabaseCursor, building maps with
     * the same keys and value types. Records from either source therefore answer the getCell*
     * accessors alike.
     */
    @Override
    protected List<ValueSource> readCells(Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        int indexBody    = cursor.getColumnIndex(WhatsAppStore.Companion.getDataColumn());
        int indexAddress    = cursor.getColumnIndex(WhatsAppStore.Companion.getRemoteJidColumn());
        int indexTimestamp  = cursor.getColumnIndex(WhatsAppStore.Companion.getTimestampColumn());
        int indexType = cursor.getColumnIndex(WhatsAppStore.Companion.getFromMeColumn());
        int indexId = cursor.getColumnIndex("_id");
        Collection arrayList = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                Map<String, Object> map = MapsKt.mapOf(TuplesKt.to(WhatsAppStore.Companion.getDataColumn(), cursor.getString(indexBody)), TuplesKt.to(WhatsAppStore.Companion.getFromMeColumn(), cursor.getInt(indexType)), TuplesKt.to(WhatsAppStore.Companion.getRemoteJidColumn(), cursor.getString(indexAddress)), TuplesKt.to(WhatsAppStore.Companion.getTimestampColumn(), cursor.getLong(indexTimestamp)));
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
    protected BaseTable openDbFileSystem(String str) throws IOException {
        Intrinsics.checkParameterIsNotNull(str, "file");
        // Opens the store from a file path. openStoreFileSystem opens it through a
        // DatabaseFileInterface instead.
        return (BaseTable) (new WhatsAppStore(str));
    }

    @Override
    protected BaseTable openStoreFileSystem(DatabaseFileInterface db) throws RemoteException {
        Intrinsics.checkParameterIsNotNull(db,"db");
        return (BaseTable) (new WhatsAppStore(db));
    }

    @Override
    protected String getDbFileName() {
        return this.tableName;
    }

    @Override
    protected String getGroupKey(String address){
        Intrinsics.checkParameterIsNotNull(address,"address");
        // Addresses that normalize to the same string fall into one group. The check after the
        // call throws if normalize returns null.
        String formatPhoneNumberToRaw = PhoneNumbers.normalize(address);
        Intrinsics.checkExpressionValueIsNotNull((Object)formatPhoneNumberToRaw,"PhoneNumbers.normalize(address)");
        return formatPhoneNumberToRaw;
    }

    @Override
    protected String getCellAddress(ValueSource cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // addressRef holds the address while it is being narrowed; its element is what gets
        // returned.
        Ref.ObjectRef addressRef = new Ref.ObjectRef<>();
        Object value = cell.fetchValue(WhatsAppStore.Companion.getRemoteJidColumn());
        if (!(value instanceof String)) {
            value = null;
        }
        String str = (String) value;
        // A missing or non-String JID becomes the empty string. The '@' test below then fails, so
        // the empty string is returned.
        if (str == null) {
            str = "";
        }
        addressRef.element = str;
        // Use the part before '@' when it is not empty
        if (kotlin.text.StringsKt.contains((CharSequence) (String) addressRef.element, (CharSequence) "@", false)) {
            kotlin.text.Regex separator = new kotlin.text.Regex("@");
            String str2 = (String) addressRef.element;
            List parts = (List) separator.split(str2, 0);
            // For example, 12345@host splits into 12345 and host, and 12345 is returned. @host has
            // an empty first part, so the whole @host is kept. With several '@' signs, only the
            // text before the first one is used.
            if (parts.size() > 0 && ((CharSequence) kotlin.collections.CollectionsKt.first(parts)).length() > 0) {
                addressRef.element = (String) kotlin.collections.CollectionsKt.first(parts);
            }
        }
        return (String) addressRef.element;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base setup and passes the saved state on. On a fresh creation the state
        // is null.
        restoreOrStartScan(savedInstanceState);
    }

    @Override
    protected long getCellDate(ValueSource item){
        Intrinsics.checkParameterIsNotNull(item,"item");
        // Any Number is accepted. A missing or non-numeric timestamp becomes 0.
        Object value = item.fetchValue(WhatsAppStore.Companion.getTimestampColumn());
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
        // The media caption is consulted only when the data entry is missing or not a String. When
        // neither is a String, the subject is the empty string.
        Object value = item.fetchValue(WhatsAppStore.Companion.getDataColumn());
        if (!(value instanceof String)) {
            value = null;
        }

        String str = (String) value;
        if (str == null) {
            value = item.fetchValue(WhatsAppStore.Companion.getMediaCaptionColumn());
            if (!(value instanceof String)) {
                value = null;
            }

            str = (String) value;
        }
        CharSequence cvar = str;
        if (cvar == null) {
            cvar = "";
        }
        return cvar;
    }

    @Override
    protected MessageFolder getCellFolder(ValueSource item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        // Only an Integer flag counts; a missing value or another type is read as 0. Zero gives
        // Inbox and any other value gives OutBox, so a flag of 1 means OutBox.
        Object value = item.fetchValue(WhatsAppStore.Companion.getFromMeColumn());

        if (!(value instanceof Integer)) {
            value = null;
        }

        int i = 0;
        Integer n = (Integer) value;

        if(null != n) {
            i = n;
        }

        return (i == 0) ? MessageFolder.Inbox : MessageFolder.OutBox;
    }

    @Override
    protected String getCellName(ValueSource item){
        Intrinsics.checkParameterIsNotNull(item,"item");
        // Unlike getCellAddress, this returns the whole JID, including any part after '@'. A
        // missing or non-String value gives <unknown>.
        Object value = item.fetchValue(WhatsAppStore.Companion.getRemoteJidColumn());
        if (!(value instanceof String)) {
            value = null;
        }
        String str = (String) value;
        String str2 = str;
        if (str == null) {
            return "<unknown>";
        }
        return str2;
    }

    public WhatsAppRestoreFragment() {
        super();
        this.fileTypes = new FileType[]{(FileType) FileType.WHATSAPP_MESSAGES};
        this.tableName = WhatsAppStore.Companion.getDatabaseName();
    }

    @Override
    protected void exportMessages() {
        try {
            // Any Throwable from building or logging the analytics event is swallowed, so the base
            // export below always runs.
            Answers.getInstance()
                    .logCustom(new CustomEvent("App data restore")
                   .putCustomAttribute("Application", "WhatsApp")
            );
        } catch (Throwable e) {
        }

        super.exportMessages();
    }

}
