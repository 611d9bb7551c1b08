package fennevio.apps.undelete.storage.sqlite.messaging;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;

import fennevio.apps.undelete.storage.sqlite.ColumnType;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A table's columns, as PRAGMA table_info gives them, and which of them is the key. */
public final class ColumnMap {

    private final List<ColumnDef> defs = new ArrayList<>();
    private int keyColumnCount;

    /** Reads the columns through the storage service's handle of the database. */
    public ColumnMap(DatabaseFileInterface db, String table) throws RemoteException {
        final DatabaseCursor c = db.query(tableInfo(table), null);
        // A null cursor leaves the map with no columns rather than failing.
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                // table_info columns are 0 cid, 1 name, 2 declared type, 3 notnull and 4 default
                // value. A column is optional when notnull is 0, and it has a default when column
                // 4 is not NULL.
                defs.add(new ColumnDef(c.getInt(0), ColumnType.fromDeclaredType(c.getString(2)), c.getString(1), c.getInt(3) == 0, !c.isNull(4)));
            }
        } finally {
            // The remote cursor is closed even if a row fails to read.
            c.close();
        }
    }

    /** Reads the columns of the database file at dbPath. */
    public ColumnMap(String dbPath, String table) throws IOException {
        // The file is opened read-only, so this constructor never writes to it.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(tableInfo(table), null)) {
            while (c.moveToNext()) {
                defs.add(new ColumnDef(c.getInt(0), ColumnType.fromDeclaredType(c.getString(2)), c.getString(1), c.getInt(3) == 0, !c.isNull(4)));
            }
        } finally {
            // The database is closed after the cursor, on every path.
            db.close();
        }
    }

    /** PRAGMA takes no bound parameters: the table name (one of the app's own) goes in quoted. */
    private static String tableInfo(String table) {
        return "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")";
    }

    public List<ColumnDef> getDefs() {
        return defs;
    }

    public int getSize() {
        return defs.size();
    }

    /** Columns before the key column. */
    public int getKeyColumnCount() {
        return keyColumnCount;
    }

    /**
     * The key column's index equals the number of columns before it, which is what
     * getKeyColumnCount returns.
     */
    public void setKeyColumnIndex(int index) {
        keyColumnCount = index;
    }
}
