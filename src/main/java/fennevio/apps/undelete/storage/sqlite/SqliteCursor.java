/*
 * Exposes a Cursor held in this process to other processes through the DatabaseCursor binder stub,
 * and forwards each call unchanged to the wrapped cursor. Nothing is buffered or copied here, so
 * each remote call reads the live cursor's current row and position. Callers move the cursor with
 * the move methods and then read columns by index. close() closes the wrapped cursor itself, so
 * whoever calls it ends the cursor for every holder of this binder.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.database.Cursor;

/**
 * Serves a {@link Cursor} of the service's process as a {@link DatabaseCursor} binder.
 */
public final class SqliteCursor extends DatabaseCursor.Stub {

    private final Cursor cursor;

    public SqliteCursor(final Cursor cursor) {
        super();

        this.cursor = cursor;
    }

    @Override public String[] getColumnNames() { return cursor.getColumnNames(); }

    @Override public int getCount() { return cursor.getCount(); }

    @Override public int getColumnIndex(String columnName) { return cursor.getColumnIndex(columnName); }

    @Override public String getString(int columnIndex) { return cursor.getString(columnIndex); }

    @Override public int getPosition() { return cursor.getPosition(); }

    @Override public int getColumnCount() { return cursor.getColumnCount(); }

    @Override public byte[] getBlob(int columnIndex) { return cursor.getBlob(columnIndex); }

    @Override public double getDouble(int columnIndex) { return cursor.getDouble(columnIndex); }

    @Override public int getInt(int columnIndex) { return cursor.getInt(columnIndex); }

    @Override public long getLong(int columnIndex) { return cursor.getLong(columnIndex); }

    @Override public int getType(int columnIndex) { return cursor.getType(columnIndex); }

    @Override public String getColumnName(int columnIndex) { return cursor.getColumnName(columnIndex); }

    @Override public boolean isNull(int columnIndex) { return cursor.isNull(columnIndex); }

    @Override public boolean moveToNext() { return cursor.moveToNext(); }

    @Override public boolean moveToPrevious() { return cursor.moveToPrevious(); }

    @Override public boolean isFirst() { return cursor.isFirst(); }

    @Override public boolean isLast() { return cursor.isLast(); }

    @Override public boolean moveToPosition(int position) { return cursor.moveToPosition(position); }

    @Override public boolean isBeforeFirst() { return cursor.isBeforeFirst(); }

    @Override public boolean isAfterLast() { return cursor.isAfterLast(); }

    @Override public boolean moveToFirst() { return cursor.moveToFirst(); }

    /**
     * The move is relative to the current row: from row 2, moveBy(-1) lands on row 1. It returns
     * false when the result falls outside the rows.
     */
    @Override public boolean moveBy(int i) { return cursor.move(i); }

    @Override public boolean moveToLast() { return cursor.moveToLast(); }

    @Override public boolean isClosed() { return cursor.isClosed(); }

    /**
     * After this, the getters act on a closed cursor, which isClosed reports.
     */
    @Override public void close() { cursor.close(); }
}
