/*
 * Narrows a recovered SQLite database to the WHATSAPP_MESSAGES type by its tables. It reuses the
 * header checks, sizing and opening inherited from SQLiteAnalyzer.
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
@ProvidesTypes(FileType.WHATSAPP_MESSAGES)
public class WhatsAppMessagesAnalyzer extends SQLiteAnalyzer
{
    public WhatsAppMessagesAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    protected boolean matchDatabase(FileObject target, SQLiteDatabase database)
    {
        boolean result = false;
        final List<String> tables = listTables(database);

        // Accepts only when every one of the eight listed tables exists, compared
        // case-sensitively. Additional tables do not matter. On any miss, false is returned and
        // the type is left as it was.
        if (!(!tables.contains("chat_list") ||
                        !tables.contains("group_participants") ||
                        !tables.contains("media_refs") ||
                        !tables.contains("messages") ||
                        !tables.contains("messages_ffs") ||
                        !tables.contains("messages_ffs_content") ||
                        !tables.contains("props") ||
                        !tables.contains("receipts")
        ))
        {
            target.setFileType(FileType.WHATSAPP_MESSAGES);
            result = true;
        }
        return result;
    }
}
