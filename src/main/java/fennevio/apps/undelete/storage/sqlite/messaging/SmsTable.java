/*
 * Binds BaseTable to the sms table of mmssms.db and makes the address column the key column. Both
 * constructors find the first definition named address, pass its index to setKeyColumnIndex and
 * throw a RuntimeException when there is none. accepts keeps only records that have both a body
 * and an address value. The nested SmsColumns, reached through COLUMNS, forwards each name getter
 * to the matching static getter.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import android.os.RemoteException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.SQLiteRecord;

import java.io.IOException;
import java.util.Iterator;

public final class SmsTable extends BaseTable {
    /**
     * The names have no initialiser; the static block fills them, so they are null only while the
     * class is still initialising.
     */
    private static String DB_NAME;

    public static final String getDbName() {
        return DB_NAME;
    }

    private static String TABLE_NAME;

    public static final String getTableName() {
        return TABLE_NAME;
    }

    private static String COLUMN_BODY;

    public static final String getBodyColumn() {
        return COLUMN_BODY;
    }

    public static final String getAddressColumn() {
        return COLUMN_ADDRESS;
    }

    private static String COLUMN_ADDRESS;

    public static final String getTypeColumn() {
        return COLUMN_TYPE;
    }

    private static String COLUMN_TYPE;

    public static final String getDateColumn() {
        return COLUMN_DATE;
    }

    private static String COLUMN_DATE;

    /**
     * Reads the schema through a DatabaseFileInterface; the String constructor does the same
     * lookup from a file path.
     */
    public SmsTable(DatabaseFileInterface dBFile) throws RemoteException {
        super(dBFile, COLUMNS.getTableName());

        ColumnMap columnMap = getColumns();
        Object object = null;
        for (Iterator iter = getColumns().getDefs().iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (Intrinsics.areEqual(((ColumnDef) element).getName(), COLUMNS.getAddressColumn())) {
                object = element;
                break;
            }
        }

        ColumnDef addressColumn = (ColumnDef) object;
        if (addressColumn == null) throw new RuntimeException("Can't find address field in database!");
        columnMap.setKeyColumnIndex(addressColumn.getIndex());
    }

    public SmsTable(String file) throws IOException {
        super(file, COLUMNS.getTableName());

        ColumnMap columnMap = getColumns();
        Object object = null;
        for (Iterator iter = getColumns().getDefs().iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (Intrinsics.areEqual(((ColumnDef) element).getName(), COLUMNS.getAddressColumn())) {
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
        // Both body and address must give non-null from fetchValue; the && order skips the address
        // lookup when the body is missing.
        return super.accepts(cell) && cell.fetchValue(getBodyColumn()) != null && cell.fetchValue(getAddressColumn()) != null;
    }

    /**
     * Built before the static block assigns the names; SmsColumns reads them only when a getter is
     * called, so building it first leaves it with no stale copies.
     */
    public static final SmsColumns COLUMNS = new SmsColumns();

    static {
        DB_NAME = "mmssms.db";
        TABLE_NAME = "sms";
        COLUMN_BODY = "body";
        COLUMN_ADDRESS = "address";
        COLUMN_TYPE = "type";
        COLUMN_DATE = "date";
    }

    public static final class SmsColumns {
        private SmsColumns() {
        }

        /**
         * Kotlin companion bridge constructor; the marker is ignored.
         */
        public SmsColumns(DefaultConstructorMarker marker) {
            this();
        }

        public final String getDbName() {
            return SmsTable.getDbName();
        }

        public final String getTableName() {
            return SmsTable.getTableName();
        }

        public final String getBodyColumn() {
            return SmsTable.getBodyColumn();
        }

        public final String getAddressColumn() {
            return SmsTable.getAddressColumn();
        }

        public final String getTypeColumn() {
            return SmsTable.getTypeColumn();
        }

        public final String getDateColumn() {
            return SmsTable.getDateColumn();
        }

    }
}
