package fennevio.apps.undelete.storage.sqlite;

/**
 * What the records of one table look like, for {@link SQLitePageScanner}: how many serial types a
 * record header holds, which serial types fit which column, and which records to keep.
 */
public interface ScanPattern {

    /** Columns of the table: the most serial types a record can have. */
    int getColumnCount();

    /** Largest record header, in bytes. */
    int getMaxRowSize();

    /** Leading columns up to the key column; a record whose start was overwritten may lack them. */
    int getKeyCount();

    int getValueCount();

    int getCount();

    /**
     * How many serial types a header that starts with the given one is expected to hold (it may
     * start past the first columns when its start was overwritten), or 0 when unknown.
     */
    long findSerialRow(Serial firstSerial);

    /** Whether the serial type found at index of a header that starts shift columns in fits its column. */
    boolean matchesSerialAt(int index, int shift, Serial serial);

    boolean accepts(SQLiteRecord record);

    /** Records in the record the column name of each of its fields. */
    void indexColumns(SQLiteRecord record);

    /** The fewest serial types of a header: the fewest that findSerialRow asks for. */
    default int minCellCount() {
        // For example, 6 value columns ask for at least 5 serial types. A count of 0, 1 or 2 still
        // asks for 1.
        return Math.max(1, getValueCount() - 1);
    }

    /** The smallest header, in bytes: one byte a serial type at least. */
    default int minSize() {
        // Each serial-type varint takes at least one byte, so the fewest serial types is also the
        // fewest bytes.
        return minCellCount();
    }
}
