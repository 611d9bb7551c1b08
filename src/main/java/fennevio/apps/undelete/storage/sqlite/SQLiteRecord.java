package fennevio.apps.undelete.storage.sqlite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A record found in a database page: where it starts, its header's serial types and its values.
 * A record whose start was overwritten (row id -2) holds the last columns only: its values are
 * placed after as many empty leading columns as it lacks.
 */
public final class SQLiteRecord implements ValueSource {

    public enum SQLiteRecordKind {UnallocatedSpace, FreeBlock}

    private final int offset;
    private final long size;
    private final long serialsLength;
    private final long prefixLength;
    private final long headerLength;
    private final long rowId;
    private SQLiteRecordKind kind;
    private final List<Serial> serials = new ArrayList<>();
    private final HashMap<String, Integer> columnIndices = new HashMap<>();
    private Object[] values;
    private int shift;

    /**
     * @param offset        where the record starts in the page
     * @param size          bytes the record takes from there
     * @param serialsLength bytes of serial types in its header
     * @param prefixLength  bytes before the serial types
     * @param headerLength  bytes before the body
     * @param rowId         the row id, or -1 (not stored) or -2 (header start overwritten)
     */
    public SQLiteRecord(int offset, long size, long serialsLength, long prefixLength, long headerLength, long rowId) {
        this.offset = offset;
        this.size = size;
        this.serialsLength = serialsLength;
        this.prefixLength = prefixLength;
        this.headerLength = headerLength;
        this.rowId = rowId;
    }

    public int getOffset() { return offset; }

    public long getSize() { return size; }

    public long getRowId() { return rowId; }

    public SQLiteRecordKind getKind() { return kind; }

    public void setKind(SQLiteRecordKind kind) { this.kind = kind; }

    public HashMap<String, Integer> getColumnIndices() { return columnIndices; }

    /** Fields of the record, counting the leading columns that an overwritten start lost. */
    public int getFieldCount() { return shift + serials.size(); }

    /**
     * Reads the serial types after the header's prefix until serialsLength bytes are used; it
     * replaces any serial types read before.
     */
    public void readHeader(ByteBuffer page) throws IOException {
        page.position(offset + (int) prefixLength);
        serials.clear();
        for (int read = 0; read < serialsLength; ) {
            final VarInt.VarIntResult serial = VarInt.read(page);
            // A zero-length varint means the header ran past the end of the page.
            if (serial.length == 0) throw new IOException("Record header past the page");
            serials.add(Serial.fromValue(serial.value));
            read += serial.length;
        }
    }

    /**
     * Also sets shift, which getFieldCount and readBody use, so this must run before readBody.
     */
    public boolean checkHeader(ScanPattern pattern) {
        final int columns = pattern.getColumnCount();
        // A header with no serial types, or with more than the table has columns, cannot be a row
        // of this table.
        if (serials.isEmpty() || serials.size() > columns) return false;
        // An overwritten start leaves only the last columns. For example, 3 serial types in a
        // 5-column table give shift 2, so the first serial type is checked against column 2.
        shift = rowId == -2 ? columns - serials.size() : 0;
        for (int i = 0; i < serials.size(); i++) {
            if (!pattern.matchesSerialAt(i, shift, serials.get(i))) return false;
        }
        return true;
    }

    /** Reads the values; a body that runs past the page throws. */
    public void readBody(ByteBuffer page) throws IOException {
        // The body starts headerLength bytes after the record's start, not where readHeader
        // stopped.
        page.position(offset + (int) headerLength);
        // The first shift slots stay null, which stands for the columns that were lost.
        values = new Object[getFieldCount()];
        for (int i = 0; i < serials.size(); i++) {
            values[shift + i] = readValue(page, serials.get(i));
        }
    }

    /**
     * A record whose body was never read is always rejected.
     */
    public boolean checkBody(ScanPattern pattern) {
        return values != null && pattern.accepts(this);
    }

    private static Object readValue(ByteBuffer page, Serial serial) {
        final long type = serial.getValue();
        if (type == 0) return null;
        // Serial type 7 is an 8-byte IEEE double, which SQLite stores big-endian.
        if (type == 7) return page.getDouble();
        // Serial types 8 and 9 are the constants 0 and 1 and take no body bytes.
        if (type == 8) return 0;
        if (type == 9) return 1;
        final int length = (int) serial.getContentLength();
        if (type <= 6) {
            // Types 1 to 6 are big-endian two's-complement integers. For example, type 2 with
            // bytes FF 38 gives -200.
            long v = page.get(); // sign-extended first byte
            for (int i = 1; i < length; i++) v = (v << 8) | (page.get() & 0xff);
            // Values of up to 4 bytes come back as Integer; 6- and 8-byte values come back as
            // Long.
            return length <= 4 ? (Object) (int) v : (Object) v;
        }
        final byte[] data = new byte[length];
        page.get(data);
        // From 12 up, even serial types are blobs and odd ones are text, decoded here as UTF-8.
        return type % 2 == 0 ? data : new String(data, StandardCharsets.UTF_8);
    }

    public Object getValue(String column) {
        final Integer index = columnIndices.get(column);
        // An unknown column, an unread body or an index past the fields all give null, the same as
        // a stored NULL.
        return index == null || values == null || index >= values.length ? null : values[index];
    }

    @Override
    public Object fetchValue(String column) {
        return getValue(column);
    }

    @Override
    public long getCount() {
        // This record reports its row id as the count, so -1 or -2 come through here unchanged.
        return rowId;
    }

    @Override
    public String toString() {
        return "SQLiteRecord(offset=" + offset + ", rowId=" + rowId + ", kind=" + kind + ", values=" + java.util.Arrays.toString(values) + ")";
    }
}
