/*
 * Describes the column layout of one SQLite table as a ScanPattern for matching record layouts.
 * The ColumnMap lives in a not-null delegate that the constructor sets before anything else runs,
 * so getColumns throws if it is read earlier. Column counts, the record size bound and serial-type
 * matching are all derived from that map's definitions and its key column count. CallLogTable and
 * SmsTable narrow accepts and set the key column after the super call.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import android.os.RemoteException;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import fennevio.apps.undelete.storage.sqlite.ColumnType;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.SQLiteRecord;
import fennevio.apps.undelete.storage.sqlite.ScanPattern;
import fennevio.apps.undelete.storage.sqlite.Serial;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BaseTable implements ScanPattern {
    private static final KProperty[] PROPERTIES = new KProperty[]{(KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(BaseTable.class), "columns", "getColumns()Lfennevio/apps/undelete/storage/sqlite/messaging/ColumnMap;"))};
    private final ReadWriteProperty<Object, ColumnMap> columns;

    protected final void setColumns(ColumnMap value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        this.columns.setValue(this, PROPERTIES[0], value);
    }

    protected final ColumnMap getColumns() {
        return (ColumnMap) this.columns.getValue(this, PROPERTIES[0]);
    }

    @Override
    public int getColumnCount() {
        return this.getColumns().getSize();
    }

    @Override
    public int getMaxRowSize() {
        // Nine bytes per column, the length of the longest varint; e.g. 5 columns give 45.
        return this.getColumnCount() * 9;
    }

    @Override
    public int getKeyCount() {
        return this.getColumns().getKeyColumnCount();
    }

    @Override
    public int getValueCount() {
        // Columns not counted as keys; getCount returns the same number.
        return this.getColumnCount() - this.getKeyCount();
    }

    @Override
    public int getCount() {
        return this.getValueCount();
    }

    public BaseTable(DatabaseFileInterface dBFile, String table) throws RemoteException {
        this(new ColumnMap(dBFile, table));
    }

    public BaseTable(String fileHandle, String table) throws IOException {
        this(new ColumnMap(fileHandle, table));
    }

    public BaseTable(ColumnMap defs) {
        Intrinsics.checkParameterIsNotNull(defs, "defs");

        columns = Delegates.INSTANCE.notNull();
        this.initColumns(defs);
    }

    protected void initColumns(ColumnMap defs) {
        Intrinsics.checkParameterIsNotNull(defs, "defs");
        setColumns(defs);

        Object column;
        Object element;

        Iterator iterator = ((Iterable) getColumns().getDefs()).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                element = null;
                break;
            }

            Object element1 = iterator.next();

            // Only a column named _id at index 0 is changed. It becomes a nullable NULL-typed
            // column with no default, matching SQLite's record format, which stores an INTEGER
            // PRIMARY KEY column as NULL; with no such column the definitions stay as read.
            if ((((ColumnDef) element1).getIndex() == 0 && Intrinsics.areEqual(((ColumnDef) element1).getName(), "_id"))) {
                element = element1;
                break;
            }
        }

        column = (ColumnDef) element;
        if (column != null) {
            ColumnDef column1 = (ColumnDef) column;
            column1.setType(ColumnType.Null);
            column1.setHaveDefault(false);
            column1.setNullable(true);
        }

    }

    @Override
    public long findSerialRow(Serial firstSerial) {
        Intrinsics.checkParameterIsNotNull(firstSerial, "firstSerial");
        // A NULL first serial returns the column count directly.
        if (Intrinsics.areEqual(firstSerial, Serial.NULL)) {
            return (long) this.getColumnCount();
        } else {
            // Searches the columns after the first for the first one whose type and optional flag
            // match the serial; i ends as -1 when none do.
            List columnList = CollectionsKt.drop((Iterable) this.getColumns().getDefs(), 1);
            IntRange indices = CollectionsKt.getIndices((Collection) columnList);
            int i = indices.getFirst();
            int last = indices.getLast();
            found:
            {
                if (i <= last) {
                    while (true) {
                        ColumnDef column = (ColumnDef) columnList.get(i);
                        if (firstSerial.matches(column.getType(), column.isOptional())) {
                            break found;
                        }
                        if (i == last) {
                            break;
                        }
                        ++i;
                    }
                }
                i = -1;
            }

            long position = (long) i;
            // A match at position i up to getKeyCount returns getColumnCount() - i - 1, anything
            // else 0; e.g. 5 columns with 1 key give 4 for i = 0, 3 for i = 1, and 0 for i = 2 or
            // for no match.
            return position <= (long) this.getKeyCount() && position >= 0L ? this.getColumnCount() - position - 1L : 0L;
        }
    }

    @Override
    public boolean matchesSerialAt(int first, int second, Serial third) {
        Intrinsics.checkParameterIsNotNull(third, "serial");
        // Looks at the definition at first + second and answers false when that index is past the
        // last column.
        return second + first < this.getColumns().getDefs().size() ? third.matches(((ColumnDef) this.getColumns().getDefs().get(second + first)).getType(), ((ColumnDef) this.getColumns().getDefs().get(second + first)).isOptional()) : false;
    }

    @Override
    public boolean accepts(SQLiteRecord cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        // Accepts every record; subclasses add their own required values.
        return true;
    }

    @Override
    public void indexColumns(SQLiteRecord cell) {
        Intrinsics.checkParameterIsNotNull(cell, "cell");
        int index = 0;

        // walks the first getFieldCount() column definitions and records each name's position
        Iterator it = SequencesKt.take(CollectionsKt.asSequence((Iterable) this.getColumns().getDefs()), cell.getFieldCount()).iterator();

        ColumnDef column = null;

        while (it.hasNext()) {
            column = (ColumnDef) it.next();
            // Positions follow definition order; when the record has fewer fields than there are
            // columns, the trailing names get no entry, and entries already in the map for other
            // names stay.
            cell.getColumnIndices().put(column.getName(), index);
            index++;
        }
    }

}
