package fennevio.apps.undelete.storage.sqlite;

/** The storage class that a table column holds, after SQLite's type affinity. */
public enum ColumnType {
    Null, Integer, Real, Text, Blob;

    /** The affinity of a declared column type, by SQLite's rules (section 3.1 of its datatype doc). */
    public static ColumnType fromDeclaredType(String declared) {
        final String t = declared == null ? "" : declared.toUpperCase(java.util.Locale.US);
        // First match wins, so the order of these checks matters: "FLOATING POINT" holds "INT" and
        // so gets Integer, not Real.
        if (t.contains("INT")) return Integer;
        if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) return Text;
        // A missing or empty declared type gets Blob, as SQLite's rules give it.
        if (t.isEmpty() || t.contains("BLOB")) return Blob;
        if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) return Real;
        // Anything else has numeric affinity, which this enum folds into Integer.
        return Integer;
    }
}
