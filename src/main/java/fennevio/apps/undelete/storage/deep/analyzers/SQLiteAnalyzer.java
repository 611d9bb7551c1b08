/*
 * Recognizes SQLite files by a 16-byte header and checks fixed fields of the 100-byte database
 * header. It computes the file size from the page size and page count, then opens the candidate
 * read-only through a path built by FileObject to confirm it. matchDatabase decides acceptance
 * from the table list, and subclasses override it to claim a more specific type. sameType lets
 * every subclass accept candidates that were first detected as generic SQLite.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.marker.Keep;

@Keep
@ProvidesTypes(FileType.SQLITE)
public class SQLiteAnalyzer extends TimeoutFileAnalyzer
{
    public static final byte[] header =
            {
                    0x53, 0x51, 0x4c, 0x69, 0x74, 0x65, 0x20, 0x66, 0x6f, 0x72, 0x6d, 0x61, 0x74, 0x20, 0x33, 0x00
            };

    public SQLiteAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    protected boolean analyzeDeep(FileObject target, byte[] buffer, int length) throws Exception
    {
        boolean result = false;
        final FileContent content = target.createStream(target.getDevice());
        final byte[] headerBytes = new byte[100];
        SQLiteDatabase test = null;

        content.setPosition(0);
        // A short read, including one from a candidate of fewer than 100 bytes, rejects it before
        // anything is opened.
        if (content.read(headerBytes) == headerBytes.length)
        {
            final ByteBuffer buff = ByteBuffer.wrap(headerBytes);
            buff.order(ByteOrder.BIG_ENDIAN);

            buff.position(16);
            // The page size is a big-endian 16-bit value at offset 16, masked to unsigned. The
            // value 1 becomes 65536 below; otherwise only 512 through 32768 pass.
            int pageSize = buff.getShort() & 0xFFFF;
            if (pageSize == 1 || pageSize >= 0x200 && pageSize <= 0x8000)
            {
                if (pageSize == 1)
                    pageSize = 0x10000;
                // Byte 18 must be 1 or 2, and byte 19 is consumed without being checked.
                final byte writeFormat = buff.get();
                if (writeFormat >= 1 && writeFormat <= 2)
                {
                    // Read format version, skipped
                    buff.get();
                    if (writeFormat >= 1 && writeFormat <= 2)
                    {
                        // Jumps to offset 21, skipping byte 20, so the next three reads take bytes
                        // 21, 22 and 23 in order.
                        buff.position(21);
                        // Maximum embedded payload fraction, must be 64
                        if (buff.get() == 64)
                        {
                            // Minimum embedded and leaf payload fractions, must be 32
                            if (buff.get() == 32)
                            {
                                if (buff.get() == 32)
                                {
                                    buff.position(28);
                                    // The page count is the big-endian int at offset 28. For
                                    // example, a page size of 4096 with 10 pages gives 40960,
                                    // which becomes both the size and the estimate.
                                    final long size = pageSize * buff.getInt();
                                    target.setSize(size);
                                    target.setEstimatedSize(size);
                                    try
                                    {
                                        // The path is built from the mount point, the "db" tag and
                                        // the size just set, so setSize must come first. An open
                                        // failure propagates, and validateData turns it into a
                                        // rejection.
                                        test = SQLiteDatabase.openDatabase(target.buildPath(target.getDevice().getMountPoint(), "db", target.getSize()), null, SQLiteDatabase.OPEN_READONLY);
                                        result = matchDatabase(target, test);
                                    } finally
                                    {
                                        // The database is closed whenever it was opened, including
                                        // when matchDatabase throws, and errors from close are
                                        // swallowed.
                                        if (test != null)
                                            try
                                            {
                                                test.close();
                                            } catch (Exception ignore)
                                            {
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the names of all tables in sqlite_master and logs each one. A database without
     * tables yields an empty list because the empty cursor reports isAfterLast at once. The cursor
     * is closed in every case.
     */
    protected List<String> listTables(SQLiteDatabase database)
    {
        Cursor cur = null;
        List<String> tables = new ArrayList<>();
        try
        {
            cur = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                final String name = cur.getString(0);
                TinyLog.debugWithArgs("SQLITE", "Db table: %s", name);
                tables.add(name);
                cur.moveToNext();
            }
        } finally
        {
            if (cur != null)
            {
                try
                {
                    cur.close();
                } catch (Exception ignore)
                { /* Ignored */ }
            }
        }
        return tables;
    }

    /**
     * Accepts any database with at least one table and leaves the type unchanged. Subclasses
     * replace this with their own table checks.
     */
    protected boolean matchDatabase(FileObject target, SQLiteDatabase database)
    {
        final List<String> tables = listTables(database);
        final boolean result;

        if (!tables.isEmpty())
        {
            result = true;
        } else
            result = false;
        return result;
    }

    @Override
    protected boolean sameType(FileType fileType, FileType detected)
    {
        // Every database is first detected as generic SQLite; the subclasses' types come from its tables.
        return fileType == FileType.SQLITE;
    }

    @Override
    public boolean detectStructure(FileObject target, byte[] buffer, int length) throws Exception
    {
        boolean result;

        // Besides matching the header, this sets a 100 MiB estimate, which analyzeDeep replaces
        // with the size computed from the header.
        if (hasSignatureAt(header, buffer, length))
        {
            target.setFileType(FileType.SQLITE);
            target.setEstimatedSize(100 * 1024 * 1024);
            result = true;
        } else
            result = false;
        return result;
    }
}
