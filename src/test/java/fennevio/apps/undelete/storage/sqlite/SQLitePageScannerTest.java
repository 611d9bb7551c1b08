/*
 * Builds real SQLite databases with the sqlite3 command-line tool, deletes three known rows, and
 * checks that SQLitePageScanner recovers exactly those rows from the leftover page bytes. The
 * database helper writes the SQL script and returns the file path. The recover helper opens that
 * file and hands it to the scanner together with a table pattern. The assertion helpers then
 * compare column values per row. The last test feeds parseLeafCell hand-built cells instead, to
 * check which records a pattern accepts or rejects.
 */
package fennevio.apps.undelete.storage.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fennevio.apps.undelete.storage.io.FileDescriptorStream;
import fennevio.apps.undelete.storage.sqlite.messaging.BaseTable;
import fennevio.apps.undelete.storage.sqlite.messaging.CallLogTable;
import fennevio.apps.undelete.storage.sqlite.messaging.SmsTable;
import fennevio.apps.undelete.storage.sqlite.messaging.ViberStore;
import fennevio.apps.undelete.storage.sqlite.messaging.WhatsAppStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rows deleted from real databases (made by the sqlite3 CLI) come back out of their pages. */
@RunWith(RobolectricTestRunner.class)
public class SQLitePageScannerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Makes a database with the sqlite3 CLI: the schema, rows 1..20 from insert(i), rows 5, 12 and 20 deleted. */
    private String database(String name, String schema, String table, java.util.function.IntFunction<String> insert) throws Exception {
        File db = new File(tmp.getRoot(), name);
        // secure_delete is turned off so that SQLite leaves the bytes of deleted cells in the page
        // instead of zeroing them; with it on there would be nothing to recover.
        StringBuilder sql = new StringBuilder("PRAGMA secure_delete=off;\n" + schema + ";\n");
        for (int i = 1; i <= 20; i++) sql.append("INSERT INTO ").append(table).append(" VALUES(").append(insert.apply(i)).append(");\n");
        // The regex drops everything from the first parenthesis onward, so "sms(thread_id,
        // address, date, type, body, _id)" becomes "sms" for the DELETE statement.
        sql.append("DELETE FROM ").append(table.replaceAll("\\(.*", "")).append(" WHERE _id IN (5, 12, 20);\n");
        // Stderr is merged into stdout so that any sqlite3 error text becomes the failure message
        // of the exit-code assertion below.
        Process p = new ProcessBuilder("sqlite3", db.getPath()).redirectErrorStream(true).start();
        // Closing stdin ends the script; without that, sqlite3 keeps waiting for input and waitFor
        // never returns.
        try (OutputStream in = p.getOutputStream()) {
            in.write(sql.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        return db.getPath();
    }

    /**
     * The input stream must stay open for the whole of recoverEntries, because the
     * FileDescriptorStream reads through its descriptor; try-with-resources closes it only after
     * the list is returned. The progress callback passed in ignores its argument.
     */
    private static List<SQLiteRecord> recover(String path, ScanPattern pattern) throws Exception {
        File f = new File(path);
        try (FileInputStream in = new FileInputStream(f)) {
            return SQLitePageScanner.INSTANCE.recoverEntries(new FileDescriptorStream(in.getFD(), f.length()), pattern, filter -> Unit.INSTANCE);
        }
    }

    /** The values of column over the records, in record order. */
    private static List<Object> values(List<SQLiteRecord> records, String column) {
        List<Object> out = new ArrayList<>();
        for (SQLiteRecord r : records) out.add(r.fetchValue(column));
        return out;
    }

    /**
     * The column must hold exactly three records that include all three given values. When the
     * three values differ, each deleted row appears once and no live row is reported; with
     * repeated values, as in the type check below, only membership is proven.
     */
    private static void assertDeletedRows(List<SQLiteRecord> records, String column, Object v5, Object v12, Object v20) {
        List<Object> found = values(records, column);
        assertEquals(found.toString(), 3, found.size());
        assertTrue(found.toString(), found.contains(v5) && found.contains(v12) && found.contains(v20));
    }

    @Test
    public void smsRows() throws Exception {
        // The insert lambda gives i=5 the values "2, '+15550005', 1700000000005, 2, 'message 5',
        // 5": thread 5%3, type 5%2+1, and _id 5. These are the values the assertions below expect.
        String db = database("mmssms.db", "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
                "sms(thread_id, address, date, type, body, _id)", i -> i % 3 + ", '+1555000" + i + "', " + (1700000000000L + i) + ", " + (i % 2 + 1) + ", 'message " + i + "', " + i);
        List<SQLiteRecord> found = recover(db, new SmsTable(db));
        assertDeletedRows(found, "body", "message 5", "message 12", "message 20");
        assertDeletedRows(found, "address", "+15550005", "+155500012", "+155500020");
        assertDeletedRows(found, "date", 1700000000005L, 1700000000012L, 1700000000020L);
        // Type is i%2+1, so row 5 gives 2 and rows 12 and 20 give 1.
        assertDeletedRows(found, "type", 2, 1, 1);
        // 5 and 12 lie in freeblocks, 20 (the lowest cell) in the space freed at the start of the
        // content area; all have their first 4 bytes overwritten by a freeblock header
        for (SQLiteRecord r : found) {
            // The cell that held row 20 is told apart by its body text, since recovery order is
            // not assumed.
            boolean last = "message 20".equals(r.fetchValue("body"));
            assertEquals(last ? SQLiteRecord.SQLiteRecordKind.UnallocatedSpace : SQLiteRecord.SQLiteRecordKind.FreeBlock, r.getKind());
        }
    }

    @Test
    public void callLogRows() throws Exception {
        // For i=12 the number is "555-01"+"12" = "555-0112" and the duration is 12*7 = 84.
        String db = database("contacts2.db", "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
                + " is_read INTEGER, geocoded_location TEXT, normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0, formatted_number TEXT)",
                "calls(_id, number, date, duration, type, countryiso)", i -> i + ", '555-01" + i + "', " + (1600000000000L + i) + ", " + (i * 7) + ", " + (i % 3 + 1) + ", 'US'");
        List<SQLiteRecord> found = recover(db, new CallLogTable(db));
        assertDeletedRows(found, "number", "555-015", "555-0112", "555-0120");
        assertDeletedRows(found, "duration", 35, 84, 140);
        // values() keeps record order, so the index of "555-0112" in the number column is also the
        // index of its record in found.
        assertEquals(1600000000012L, CallLogTable.COLUMNS.readDate(found.get(values(found, "number").indexOf("555-0112"))));
    }

    @Test
    public void whatsAppRows() throws Exception {
        // Row i gets a remote id built from "4915" plus i, text "hi i" and timestamp
        // 1500000000000+i, so row 12 has timestamp 1500000000012.
        String db = database("msgstore.db", "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, key_remote_jid TEXT NOT NULL, key_from_me INTEGER,"
                + " key_id TEXT NOT NULL, status INTEGER, needs_push INTEGER, data TEXT, timestamp INTEGER, media_url TEXT, media_mime_type TEXT,"
                + " media_size INTEGER, latitude REAL, longitude REAL, raw_data BLOB, media_caption TEXT)",
                "messages(_id, key_remote_jid, key_from_me, key_id, data, timestamp)", i -> i + ", '4915" + i + "@s.whatsapp.net', " + (i % 2) + ", 'K" + i + "', 'hi " + i + "', " + (1500000000000L + i));
        List<SQLiteRecord> found = recover(db, new WhatsAppStore(db));
        assertDeletedRows(found, "key_remote_jid", "49155@s.whatsapp.net", "491512@s.whatsapp.net", "491520@s.whatsapp.net");
        assertDeletedRows(found, "data", "hi 5", "hi 12", "hi 20");
        assertDeletedRows(found, "timestamp", 1500000000005L, 1500000000012L, 1500000000020L);
    }

    @Test
    public void viberRows() throws Exception {
        // The date column is declared LONG, a type name that SQLite gives numeric affinity, so the
        // inserted integers are stored as integers.
        String db = database("viber_messages", "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date LONG, type INTEGER,"
                + " body TEXT, description TEXT, opened INTEGER DEFAULT 0)",
                "messages(_id, address, date, type, body)", i -> i + ", '+3861" + i + "', " + (1400000000000L + i) + ", " + (i % 2) + ", 'viber " + i + "'");
        List<SQLiteRecord> found = recover(db, new ViberStore(db));
        assertDeletedRows(found, "body", "viber 5", "viber 12", "viber 20");
        assertDeletedRows(found, "address", "+38615", "+386112", "+386120");
    }

    /** A table (a TEXT, b INTEGER, c INTEGER, d REAL, e INTEGER NOT NULL, with or without a default) as the pattern of hand-made records. */
    private BaseTable pattern(boolean eDefault) throws Exception {
        // The file name depends on eDefault ("ttrue.db" or "tfalse.db"), so both schemas can exist
        // side by side in the same temporary folder.
        File f = new File(tmp.getRoot(), "t" + eDefault + ".db");
        // Here the SQL goes in as a command-line argument rather than through stdin, so sqlite3
        // runs that single statement and exits.
        Process p = new ProcessBuilder("sqlite3", f.getPath(), "CREATE TABLE t (a TEXT, b INTEGER, c INTEGER, d REAL, e INTEGER NOT NULL" + (eDefault ? " DEFAULT 0)" : ")")).start();
        assertEquals(0, p.waitFor());
        return new BaseTable(f.getPath(), "t");
    }

    @Test
    public void recordRules() throws Exception {
        BaseTable t = pattern(true);
        // header: size 6, text of 2 bytes, 1-byte int, 6-byte int, float, the constant 1; then the body
        byte[] cell = {6, 17, 1, 5, 7, 9, 'h', 'i', (byte) 0xff, 0, 0, 1, 0, 0, 0, 0x40, 4, 0, 0, 0, 0, 0, 0};
        // The cell starts at offset 0 and the scanner is given a limit one byte past the cell
        // length.
        SQLiteRecord r = SQLitePageScanner.INSTANCE.parseLeafCell(ByteBuffer.wrap(cell), 0, cell.length + 1, t);
        assertNotNull(r);
        // All five columns are read back from the cell, showing how each serial type becomes a
        // Java value (String, Integer, Long, Double).
        assertArrayEquals(new Object[]{"hi", -1, 16777216L, 2.5, 1},
                new Object[]{r.getValue("a"), r.getValue("b"), r.getValue("c"), r.getValue("d"), r.getValue("e")});

        // a varint of 3 bytes (a row id or a length past 16383)
        assertEquals(16384, VarInt.read(ByteBuffer.wrap(new byte[]{(byte) 0x81, (byte) 0x80, 0})).value);

        // a float where the table has text: not a record of this table
        byte[] mismatch = cell.clone();
        mismatch[1] = 7;
        assertNull(SQLitePageScanner.INSTANCE.parseLeafCell(ByteBuffer.wrap(mismatch), 0, cell.length + 1, t));
        // NULL in a column that takes no NULL, with a default or without
        byte[] notNull = cell.clone();
        notNull[5] = 0;
        assertNull(SQLitePageScanner.INSTANCE.parseLeafCell(ByteBuffer.wrap(notNull), 0, cell.length + 1, t));
        // The same cell is also rejected by the pattern built without a default, so a default on
        // the column does not make NULL acceptable.
        assertNull(SQLitePageScanner.INSTANCE.parseLeafCell(ByteBuffer.wrap(notNull), 0, cell.length + 1, pattern(false)));
        // a body that runs past the page
        assertNull(SQLitePageScanner.INSTANCE.parseLeafCell(ByteBuffer.wrap(cell, 0, cell.length - 3).slice(), 0, cell.length, t));
    }
}
