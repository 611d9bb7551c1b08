package fennevio.apps.undelete.storage.sqlite;

/** A serial type of an SQLite record header: what one column's stored value is and how long. */
public final class Serial {

    public static final Serial NULL = new Serial(0);

    private final long value;

    private Serial(long value) {
        this.value = value;
    }

    public static Serial fromValue(long value) {
        // Every type-0 serial shares one object; equals compares values, so no code depends on
        // that sharing.
        return value == 0 ? NULL : new Serial(value);
    }

    public long getValue() {
        return value;
    }

    /** Number of content bytes that a value of this serial type takes in the record body. */
    public long getContentLength() {
        // For example, type 19 is 3 bytes of text, type 18 is a 3-byte blob, and 12 or 13 is
        // empty.
        if (value >= 12) return (value - (value % 2 == 0 ? 12 : 13)) / 2;
        switch ((int) value) {
            case 1: case 2: case 3: case 4: return value;
            // Type 5 is a 6-byte integer; types 6 and 7 take 8 bytes. Types 0, 8 and 9, and the
            // reserved 10 and 11, take none.
            case 5: return 6;
            case 6: case 7: return 8;
            default: return 0;
        }
    }

    /**
     * Whether a value of this serial type can stand in a column of the given type. NULL fits an
     * optional column (or a Null one); integers fit the numeric columns too, since SQLite stores
     * integral reals as integers; 10 and 11 are reserved and fit nothing.
     */
    public boolean matches(ColumnType type, boolean optional) {
        // NULL is tested first, so a non-optional column of any other type rejects it.
        if (value == 0) return optional || type == ColumnType.Null;
        if (value == 10 || value == 11) return false;
        final boolean integer = value <= 6 || value == 8 || value == 9;
        switch (type) {
            case Integer:
            case Real:
                return integer || value == 7;
            case Text:
                // Only odd types from 13 up count as text; numbers never fit a Text column here.
                return value >= 13 && value % 2 == 1;
            case Blob:
                // A Blob column accepts any non-NULL value except the reserved types.
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Serial && ((Serial) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return "Serial(" + value + ")";
    }
}
