/*
 * Describes the messages table of another messaging-app database for recovery scanning. It follows
 * the same pattern as the sibling store: static names, then constructors that look up columns,
 * then a record filter. The constructors hand the table name to BaseTable and key records by the
 * remote-JID column. They also note the index of the data column, falling back to getValueCount()
 * when it is missing. accepts() requires message content, either data or a media caption, plus a
 * timestamp.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.SQLiteRecord;

import java.io.IOException;
import java.util.Iterator;

public final class WhatsAppStore extends BaseTable {
  public static final WhatsAppStore.Companion Companion = new WhatsAppStore.Companion();

  /**
   * Assigned in the static block. Class initialisation completes before construction, so tableName
   * is set by the time super() uses it.
   */
  private static String databaseName;
  private static String tableName;
  private static String dataColumn;
  private static String captionColumn;
  private static String remoteJidColumn;
  private static String fromMeColumn;
  private static String timestampColumn;

  /**
   * Index of the data column, or the getValueCount() fallback when the table has none.
   */
  private int dataIndex;

  @Override
  public int getColumnCount() {
    // Taken from the column map size, not recomputed from the file.
    return this.getColumns().getSize();
  }

  public WhatsAppStore(String dbPath) throws IOException {
    // BaseTable gets the path before the null check below is reached.
    super(dbPath, tableName);
    Intrinsics.checkParameterIsNotNull(dbPath, "db");
    ColumnMap columns = getColumns();
    ColumnDef remoteJid = null;
    // Returns the first column definition whose name equals "key_remote_jid", using null-tolerant
    // equality.
    Iterator iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), remoteJidColumn)) {
        remoteJid = column;
        break;
      }
    }

    // Without the key column the table is unusable, so construction aborts with an unchecked
    // exception.
    if (remoteJid == null) {
      throw new RuntimeException("Can't find data field in database!");
    }
    // Records are grouped by the remote-JID column.
    columns.setKeyColumnIndex(remoteJid.getIndex());

    ColumnDef data = null;
    iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), dataColumn)) {
        data = column;
        break;
      }
    }
    // When no column is named "data", the index falls back to getValueCount().
    this.dataIndex = data != null ? data.getIndex() : this.getValueCount();
  }

  /**
   * Mirrors the path constructor for a database reached over binder. Keep both constructors in
   * step.
   */
  public WhatsAppStore(DatabaseFileInterface db) throws RemoteException {
    super(db, tableName);
    Intrinsics.checkParameterIsNotNull(db, "db");
    ColumnMap columns = getColumns();
    ColumnDef remoteJid = null;
    Iterator iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), remoteJidColumn)) {
        remoteJid = column;
        break;
      }
    }

    if (remoteJid == null) {
      throw new RuntimeException("Can't find data field in database!");
    }
    columns.setKeyColumnIndex(remoteJid.getIndex());

    ColumnDef data = null;
    iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), dataColumn)) {
        data = column;
        break;
      }
    }
    this.dataIndex = data != null ? data.getIndex() : this.getValueCount();
  }

  @Override
  public boolean accepts(SQLiteRecord cell) {
    Intrinsics.checkParameterIsNotNull(cell, "cell");
    // The base check runs first. Either content column satisfies the content test, but a timestamp
    // is always needed. A record with null data, caption "photo" and a timestamp passes; a record
    // with both content columns null fails.
    return super.accepts(cell) && (cell.getValue(dataColumn) != null || cell.getValue(captionColumn) != null)
        && cell.getValue(timestampColumn) != null;
  }

  static {
    // These strings decide which file, table and columns are matched.
    databaseName = "msgstore.db";
    tableName = "messages";
    dataColumn = "data";
    captionColumn = "media_caption";
    remoteJidColumn = "key_remote_jid";
    fromMeColumn = "key_from_me";
    timestampColumn = "timestamp";
  }

  public static final class Companion {
    public final String getDatabaseName() {
      return databaseName;
    }

    public final String getTableName() {
      return tableName;
    }

    public final String getDataColumn() {
      return dataColumn;
    }

    public final String getMediaCaptionColumn() {
      return captionColumn;
    }

    public final String getRemoteJidColumn() {
      return remoteJidColumn;
    }

    public final String getFromMeColumn() {
      return fromMeColumn;
    }

    public final String getTimestampColumn() {
      return timestampColumn;
    }
  }
}
