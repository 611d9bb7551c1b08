/*
 * Narrows a recovered SQLite database to the VIBER_MESSAGES_DB type when its table list fits. It
 * reuses SQLiteAnalyzer's header checks, sizing and opening, and replaces only the table test.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.deep.analyzers.annotations.ProvidesTypes;

import java.util.List;

import tiny.lib.misc.annotation.marker.Keep;

@Keep
@ProvidesTypes(FileType.VIBER_MESSAGES_DB)
public class ViberMessagesAnalyzer extends SQLiteAnalyzer
{
    public ViberMessagesAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    protected boolean matchDatabase(FileObject target, SQLiteDatabase database)
    {
        boolean result = false;
        final List<String> tables = listTables(database);

        // The double negation means all eight tables must be present. Extra tables are allowed,
        // names compare case-sensitively, and a miss returns false without changing the type.
        if (!(!tables.contains("messages") ||
                !tables.contains("stickers") ||
                !tables.contains("participants") ||
                !tables.contains("messages_calls") ||
                !tables.contains("conversations") ||
                !tables.contains("adx") ||
                !tables.contains("backgrounds") ||
                !tables.contains("purchase")))
        {
            target.setFileType(FileType.VIBER_MESSAGES_DB);
            result = true;
        }
        return result;
    }
}
