/*
 * Binds BaseTable to the calls table of contacts2.db and makes the number column the key column.
 * Both constructors read the column map, find the first definition named number and pass its index
 * to setKeyColumnIndex, throwing a RuntimeException when the table has none. accepts keeps only
 * records whose number value is present. The nested CallLogColumns, reached through COLUMNS,
 * exposes the same names and reads typed values from a ValueSource, turning a missing or mistyped
 * value into an empty string or 0.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import android.os.RemoteException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.SQLiteRecord;
import fennevio.apps.undelete.storage.sqlite.ValueSource;

import java.io.IOException;
import java.util.Iterator;

public final class CallLogTable extends BaseTable {
    /**
     * The names are private and non-final, and the static block at the end assigns them the same
     * values again.
     */
    private static String DB_NAME = "contacts2.db";

    public static final String getDbName() {
        return DB_NAME;
    }

    private static String TABLE_NAME = "calls";

    public static final String getTableName() {
        return TABLE_NAME;
    }

    private static String COLUMN_NUMBER = "number";

    public static final String getNumberColumn() {
        return COLUMN_NUMBER;
    }

    private static String COLUMN_TYPE = "type";

    public static final String getTypeColumn() {
        return COLUMN_TYPE;
    }

    private static String COLUMN_DURATION = "duration";

    public static final String getDurationColumn() {
        return COLUMN_DURATION;
    }

    private static String COLUMN_DATE = "date";

    public static final String getDateColumn() {
        return COLUMN_DATE;
    }

    /**
     * Throws if the table has no column named by getNumberColumn(). Otherwise that column's index
     * becomes the key column index.
     */
    public CallLogTable(String db) throws IOException {
        super(db, COLUMNS.getTableName());

        ColumnMap columnMap = getColumns();
        Object object = null;
        for (Iterator iter = getColumns().getDefs().iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (Intrinsics.areEqual(((ColumnDef) element).getName(), COLUMNS.getNumberColumn())) {
                object = element;
                break;
            }
        }

        ColumnDef addressColumn = (ColumnDef) object;
        if (addressColumn == null) throw new RuntimeException("Can't find address field in database!");
        columnMap.setKeyColumnIndex(addressColumn.getIndex());
    }

    /**
     * Same lookup as the file-path constructor, reading the schema through a
     * DatabaseFileInterface; the failure is unchecked, so it is not declared.
     */
    public CallLogTable(DatabaseFileInterface db) throws RemoteException {
        super(db, COLUMNS.getTableName());

        ColumnMap columnMap = getColumns();
        Object object = null;
        for (Iterator iter = getColumns().getDefs().iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (Intrinsics.areEqual(((ColumnDef) element).getName(), COLUMNS.getNumberColumn())) {
                object = element;
                break;
            }
        }

        ColumnDef addressColumn = (ColumnDef) object;
        if (addressColumn == null) throw new RuntimeException("Can't find address field in database!");
        columnMap.setKeyColumnIndex(addressColumn.getIndex());
    }


    @Override
    public boolean accepts(SQLiteRecord cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // A record fails when fetchValue returns null for the number column.
        return super.accepts(cell) && cell.fetchValue(getNumberColumn()) != null;
    }

    /**
     * Created during class initialisation, before the static block runs; its constructor reads
     * none of the names, so that order does not affect it.
     */
    public static final CallLogColumns COLUMNS = new CallLogColumns();

    static {
        DB_NAME = "contacts2.db";
        TABLE_NAME = "calls";
        COLUMN_NUMBER = "number";
        COLUMN_TYPE = "type";
        COLUMN_DURATION = "duration";
        COLUMN_DATE = "date";
    }

    public static final class CallLogColumns {
        private CallLogColumns() {
        }

        /**
         * Kotlin companion bridge constructor; the marker is ignored.
         */
        public CallLogColumns(DefaultConstructorMarker marker) {
            this();
        }

        public final String getDbName() {
            return DB_NAME;
        }

        public final String getTableName() {
            return TABLE_NAME;
        }


        public final String getNumberColumn() {
            return COLUMN_NUMBER;
        }


        public final String getTypeColumn() {
            return COLUMN_TYPE;
        }


        public final String getDurationColumn() {
            return COLUMN_DURATION;
        }


        public final String getDateColumn() {
            return COLUMN_DATE;
        }


        public final String readNumber(ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");
            Object object = cell.fetchValue(getNumberColumn());

            // Only a String value counts; e.g. a number stored as the integer 12345 yields "".
            String str = (object instanceof String) ? (String) object : null;

            return str != null ? str : "";
        }


        public final int readType(ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");

            Object result = cell.fetchValue(getTypeColumn());
            // Any Number is narrowed with intValue, so a stored 3L gives 3 and values beyond the
            // int range wrap; a missing or non-numeric value gives 0.
            Number number = (result instanceof Number) ? (Number) result : null;
            if (number != null) {
                return number.intValue();
            } else return 0;
        }


        public final long readDuration(ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");


            Object result = cell.fetchValue(getDurationColumn());
            // longValue truncates a floating value, so 1.9 gives 1; a missing or non-numeric
            // duration gives 0.
            Number number = (result instanceof Number) ? (Number) result : null;
            if (number != null) {
                return number.longValue();
            } else {
                return 0L;
            }
        }


        public final long readDate(ValueSource cell) {
            Intrinsics.checkParameterIsNotNull(cell, "cell");
            Object result = cell.fetchValue(getDateColumn());
            // Same rule as readDuration: any Number is read as a long, and anything else gives 0.
            Number number = (result instanceof Number) ? (Number) result : null;
            if (number != null) {
                return number.longValue();
            } else {
                return 0L;
            }
        }

    }
}
