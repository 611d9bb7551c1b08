package fennevio.apps.undelete.ui.fragments.restore;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import c.a.o;
import c.e.b.l;
import c.e.b.v;
import c.j_2;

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

import tiny.lib.common.utils.NumberUtils;
import tiny.lib.core.ext.LogExtensions;
import tiny.lib.log.LogConfig;

/**
 * Restore screen for WhatsApp message databases. It maps the data, remote-jid, timestamp and
 * from-me columns onto message records.
 */
public final class WhatsAppRestoreFragment extends MessageRestoreFragment {

    private final FileType[] fileTypes;
    private final String tableName;

    @Override
    protected FileType[] getFileTypes() {
        return this.fileTypes;
    }

    @Override
    protected Cursor queryCursor(SQLiteDatabase db){
        l.b(db,"db");
        Cursor cursor = db.rawQuery("SELECT * FROM "+WhatsAppStore.companion.getTableName(), null);
        l.a((Object)cursor, "db.rawQuery(\"SELECT * FR…ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    @Override
    protected DatabaseCursor openStore(DatabaseFileInterface db) throws RemoteException{
        l.b(db,"db");
        DatabaseCursor cursor = db.query("SELECT * FROM "+ WhatsAppStore.companion.getTableName(), null);
        l.a((Object)cursor, "db.rawQuery(\"SELECT * FR…ttern.TABLE_NAME}\", null)");
        return cursor;
    }

    @Override
    protected List<ValueSource> listCells(DatabaseCursor cursor) throws RemoteException{
        l.b(cursor, "cursor");
        int indexBody    = cursor.getColumnIndex(WhatsAppStore.companion.getDataColumn());
        int indexAddress    = cursor.getColumnIndex(WhatsAppStore.companion.getRemoteJidColumn());
        int indexTimestamp  = cursor.getColumnIndex(WhatsAppStore.companion.getTimestampColumn());
        int indexType = cursor.getColumnIndex(WhatsAppStore.companion.getFromMeColumn());
        int indexId = cursor.getColumnIndex("_id");
        Collection arrayList = new ArrayList();
        // Rows are only collected when the cursor is before the first row, so any other start
        // position gives an empty list.
        if (cursor.isBeforeFirst()) {
            do {
                // Body and address come from getColumnName, while from-me and timestamp are row
                // values. Keys are the WhatsAppStore column names, which the getCell* accessors
                // also use.
                Map<String, Object> map = o.c(j_2.a(WhatsAppStore.companion.getDataColumn(), cursor.getColumnName(indexBody)), j_2.a(WhatsAppStore.companion.getFromMeColumn(), cursor.getInt(indexType)), j_2.a(WhatsAppStore.companion.getRemoteJidColumn(), cursor.getColumnName(indexAddress)), j_2.a(WhatsAppStore.companion.getTimestampColumn(), cursor.getLong(indexTimestamp)));
                arrayList.add(new MessageRecord(cursor.getLong(indexId), map));
            } while (cursor.moveToFirst());
        }
        List result = c.a.e_2.b((Iterable) arrayList);
        if (LogConfig.enabled) {
            LogExtensions.logD(this, "Found " + result.size() + " existing messages", (Throwable) null);
        }
        return result;
    }

    @Override
    protected List<ValueSource> readCells(Cursor cursor) {
        l.b(cursor, "cursor");
        int indexBody    = cursor.getColumnIndex(WhatsAppStore.companion.getDataColumn());
        int indexAddress    = cursor.getColumnIndex(WhatsAppStore.companion.getRemoteJidColumn());
        int indexTimestamp  = cursor.getColumnIndex(WhatsAppStore.companion.getTimestampColumn());
        int indexType = cursor.getColumnIndex(WhatsAppStore.companion.getFromMeColumn());
        int indexId = cursor.getColumnIndex("_id");
        Collection arrayList = new ArrayList();
        // A table with no rows leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                Map<String, Object> map = o.c(j_2.a(WhatsAppStore.companion.getDataColumn(), cursor.getString(indexBody)), j_2.a(WhatsAppStore.companion.getFromMeColumn(), cursor.getInt(indexType)), j_2.a(WhatsAppStore.companion.getRemoteJidColumn(), cursor.getString(indexAddress)), j_2.a(WhatsAppStore.companion.getTimestampColumn(), cursor.getLong(indexTimestamp)));
                arrayList.add(new MessageRecord(cursor.getLong(indexId), map));
            } while (cursor.moveToNext());
        }
        List result = c.a.e_2.b((Iterable) arrayList);
        if (LogConfig.enabled) {
            LogExtensions.logD(this, "Found " + result.size() + " existing messages", (Throwable) null);
        }
        return result;
    }

    @Override
    protected BaseTable openDbFileSystem(String str) throws IOException {
        l.b(str, "file");
        return (BaseTable) (new WhatsAppStore(str));
    }

    @Override
    protected BaseTable openStoreFileSystem(DatabaseFileInterface db) throws RemoteException {
        l.b(db,"db");
        return (BaseTable) (new WhatsAppStore(db));
    }

    @Override
    protected String getDbFileName() {
        return this.tableName;
    }

    @Override
    protected String getGroupKey(String address){
        l.b(address,"address");
        String formatPhoneNumberToRaw = NumberUtils.formatPhoneNumberToRaw(address);
        l.a((Object)formatPhoneNumberToRaw,"NumberUtils.formatPhoneNumberToRaw(address)");
        return formatPhoneNumberToRaw;
    }

    @Override
    protected String getCellAddress(ValueSource cell) {
        l.b(cell, "cell");
        // The address is held in a mutable reference so that the split step below can replace it.
        v.d_2 addressRef = new v.d_2<>();
        Object value = cell.fetchValue(WhatsAppStore.companion.getRemoteJidColumn());
        if (!(value instanceof String)) {
            value = null;
        }
        String str = (String) value;
        if (str == null) {
            str = "";
        }
        addressRef.a = str;
        // Use the part before '@' when it is not empty
        if (c.j.i.a((CharSequence) (String) addressRef.a, (CharSequence) "@", false, 2, null)) {
            c.j.f separator = new c.j.f("@");
            String str2 = (String) addressRef.a;
            // A limit of 0 means there is no cap on the number of parts.
            List parts = (List) separator.a(str2, 0);
            if (parts.size() > 0 && ((CharSequence) c.a.e_2.b(parts)).length() > 0) {
                addressRef.a = (String) c.a.e_2.b(parts);
            }
        }
        return (String) addressRef.a;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreOrStartScan(savedInstanceState);
    }

    @Override
    protected long getCellDate(ValueSource item){
        l.b(item,"item");
        Object value = item.fetchValue(WhatsAppStore.companion.getTimestampColumn());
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
        l.b(item,"item");
        Object value = item.fetchValue(WhatsAppStore.companion.getDataColumn());
        if (!(value instanceof String)) {
            value = null;
        }

        String str = (String) value;
        if (str == null) {
            // The media caption is used only when the data column is absent or not a String. If
            // both are missing the subject is an empty string.
            value = item.fetchValue(WhatsAppStore.companion.getMediaCaptionColumn());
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
        l.b(item, "item");
        Object value = item.fetchValue(WhatsAppStore.companion.getFromMeColumn());

        if (!(value instanceof Integer)) {
            value = null;
        }

        int i = 0;
        Integer n = (Integer) value;

        if(null != n) {
            i = n;
        }

        // from-me equal to 0, or missing, means Inbox. Any other value means OutBox.
        return (i == 0) ? MessageFolder.Inbox : MessageFolder.OutBox;
    }

    @Override
    protected String getCellName(ValueSource item){
        l.b(item,"item");
        Object value = item.fetchValue(WhatsAppStore.companion.getRemoteJidColumn());
        if (!(value instanceof String)) {
            value = null;
        }
        String str = (String) value;
        String str2 = str;
        if (str == null) {
            // An unknown JID shows as "<unknown>". The raw JID is shown without stripping the part
            // after '@'.
            return "<unknown>";
        }
        return str2;
    }

    public WhatsAppRestoreFragment() {
        super();
        this.fileTypes = new FileType[]{(FileType) FileType.WHATSAPP_MESSAGES};
        this.tableName = WhatsAppStore.companion.getDbFileName();
    }

    @Override
    protected void exportMessages() {
        // Any failure while logging to Answers is ignored so that the export still runs.
        try {
            Answers.getInstance()
                    .logCustom(new CustomEvent("App data restore")
                   .putCustomAttribute("Application", "WhatsApp")
            );
        } catch (Throwable e) {
        }

        super.exportMessages();
    }

}
