/*
 * Identifies a recovered SQLite database as an Android call-log store by its table names:
 * matchDatabase lists the tables and accepts only when all eight required names are present.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.annotation.marker.Marker;

@ProvidesTypes({FileType.CALL_LOGS_DB})
@Marker
public class AndroidCallLogsAnalyzer extends SQLiteAnalyzer
{
    public AndroidCallLogsAnalyzer(Context context)
    {
        super(context);
    }

    @Override
    protected boolean matchDatabase(FileObject file, SQLiteDatabase db)
    {
        boolean match = false;
        List<String> tables = listTables(db);

        // Extra tables are allowed; names are compared exactly via List.contains, and if any one
        // is absent the file type stays as it was and false is returned.
        if (tables.contains("calls") &&
                tables.contains("contacts") &&
                tables.contains("data") &&
                tables.contains("directories") &&
                tables.contains("groups") &&
                tables.contains("mimetypes") &&
                tables.contains("raw_contacts") &&
                tables.contains("accounts"))
        {
            file.setFileType(FileType.CALL_LOGS_DB);
            match = true;
        }

        return match;
    }
}
