/*
 * Serves cursor queries by running raw SQL with its arguments on a held SQLiteDatabase, wrapping
 * each non-null result in a SqliteCursor and returning null otherwise; sync closes that database.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SqliteDatabaseHandle extends DatabaseFileInterface.DatabaseFileStub {

    private final SQLiteDatabase database;

    public SqliteDatabaseHandle(final SQLiteDatabase db) {
        super();

        database = db;
    }

    @Override
    public DatabaseCursor query(String sql, String[] args) {
        final Cursor res = database.rawQuery(sql, args);
        return res != null ? new SqliteCursor(res) : null;
    }

    @Override
    public void sync() {
        database.close();
    }
}
