/*
 * Carries one recovered table row across a Parcel: the table name, the row id and a map from
 * column name to value. writeToParcel and CREATOR must stay in step, writing and reading the same
 * three fields in the same order, or every field after a mismatch is read from the wrong bytes.
 */
package fennevio.apps.undelete.storage.sqlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/** A row recovered from a table, as the scan listener passes it on: table, row id and values. */
public final class SQLiteRestoredEntry implements Parcelable {

    public final String tableName;
    public final long rowId;
    public final HashMap<String, Object> values;

    public SQLiteRestoredEntry(String tableName, long rowId, HashMap<String, Object> values) {
        this.tableName = tableName;
        this.rowId = rowId;
        this.values = values;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(tableName);
        p.writeLong(rowId);
        p.writeMap(values);
    }

    public static final Creator<SQLiteRestoredEntry> CREATOR = new Creator<SQLiteRestoredEntry>() {
        @Override
        @SuppressWarnings("unchecked")
        public SQLiteRestoredEntry createFromParcel(Parcel p) {
            // Java evaluates arguments left to right, so the reads follow the write order: string,
            // then long, then map.
            return new SQLiteRestoredEntry(p.readString(), p.readLong(), p.readHashMap(SQLiteRestoredEntry.class.getClassLoader()));
        }

        @Override
        public SQLiteRestoredEntry[] newArray(int size) { return new SQLiteRestoredEntry[size]; }
    };
}
