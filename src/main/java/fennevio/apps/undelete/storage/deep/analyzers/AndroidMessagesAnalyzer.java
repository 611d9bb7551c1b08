/*
 * Identifies a recovered SQLite database as an Android messaging store by its table names:
 * matchDatabase lists the tables and accepts only when all eight required names are present,
 * setting the type to MESSAGES_DB.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.annotation.marker.Marker;

@ProvidesTypes({FileType.MESSAGES_DB})
@Marker
public class AndroidMessagesAnalyzer extends SQLiteAnalyzer
{
    public AndroidMessagesAnalyzer(Context context)
    {
        super(context);
    }

    @Override
    protected boolean matchDatabase(FileObject file, SQLiteDatabase db)
    {
        boolean match = false;
        List<String> tables = listTables(db);

        // Extra tables are ignored; a single missing name, compared exactly via List.contains,
        // leaves the file type untouched and yields false.
        if (tables.contains("sms") &&
                tables.contains("pdu") &&
                tables.contains("attachments") &&
                tables.contains("part") &&
                tables.contains("raw") &&
                tables.contains("threads") &&
                tables.contains("words") &&
                tables.contains("pending_msgs"))
        {
            file.setFileType(FileType.MESSAGES_DB);
            match = true;
        }
        return match;
    }
}
