/*
 * Describes one messages table inside a messaging-app database, so that recovery scanning can
 * recognise its rows. The static block sets the database, table and column names, and Companion
 * exposes them. Each constructor passes the table name to BaseTable. It then searches the column
 * definitions, makes the address column the key column, and records where the body column sits.
 * accepts() then keeps only records that pass the base check and carry both a body and an address.
 */
package fennevio.apps.undelete.storage.sqlite.messaging;

import android.os.RemoteException;

import kotlin.jvm.internal.Intrinsics;

import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.SQLiteRecord;

import java.io.IOException;
import java.util.Iterator;

public final class ViberStore extends BaseTable {
  public static final ViberStore.Companion Companion = new ViberStore.Companion();

  /**
   * These names are assigned once in the static block. Class initialisation finishes before any
   * constructor runs, so tableName is already set when it is passed to super().
   */
  private static String databaseName;
  private static String tableName;
  private static String bodyColumn;
  private static String descriptionColumn;
  private static String addressColumn;
  private static String typeColumn;
  private static String dateColumn;

  /**
   * Index of the body column, or the getValueCount() fallback when the table has no body column.
   */
  private int bodyIndex;

  @Override
  public int getColumnCount() {
    // Counts the columns known to the column map rather than reading the database again.
    return this.getColumns().getSize();
  }

  public ViberStore(String dbPath) throws IOException {
    // The superclass receives the path before the Kotlin null check below runs, so a null path
    // reaches BaseTable first.
    super(dbPath, tableName);
    Intrinsics.checkParameterIsNotNull(dbPath, "db");
    ColumnMap columns = getColumns();
    ColumnDef address = null;
    // Linear search that stops at the first definition named "address"; Intrinsics.areEqual is an
    // equality test that tolerates nulls.
    Iterator iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), addressColumn)) {
        address = column;
        break;
      }
    }

    // A table without an address column cannot be used, so construction fails with an unchecked
    // exception and no instance is created.
    if (address == null) {
      throw new RuntimeException("Can't find address field in database!");
    }
    // Records are keyed by the address column from here on.
    columns.setKeyColumnIndex(address.getIndex());

    ColumnDef body = null;
    iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), bodyColumn)) {
        body = column;
        break;
      }
    }
    // If no column is named "body", the index falls back to getValueCount().
    this.bodyIndex = body != null ? body.getIndex() : this.getValueCount();
  }

  /**
   * Same setup as the path constructor, but over a database opened through the binder interface.
   * Any change to one constructor has to be mirrored in the other.
   */
  public ViberStore(DatabaseFileInterface db) throws RemoteException {
    super(db, tableName);
    Intrinsics.checkParameterIsNotNull(db, "db");
    ColumnMap columns = getColumns();
    ColumnDef address = null;
    Iterator iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), addressColumn)) {
        address = column;
        break;
      }
    }

    if (address == null) {
      throw new RuntimeException("Can't find address field in database!");
    }
    columns.setKeyColumnIndex(address.getIndex());

    ColumnDef body = null;
    iterator = ((Iterable) this.getColumns().getDefs()).iterator();
    while (iterator.hasNext()) {
      ColumnDef column = (ColumnDef) iterator.next();
      if (Intrinsics.areEqual(column.getName(), bodyColumn)) {
        body = column;
        break;
      }
    }
    this.bodyIndex = body != null ? body.getIndex() : this.getValueCount();
  }

  @Override
  public boolean accepts(SQLiteRecord cell) {
    Intrinsics.checkParameterIsNotNull(cell, "cell");
    // The base check runs first and short-circuits. A record whose body is "hi" but whose address
    // is null is rejected.
    return super.accepts(cell) && cell.getValue(bodyColumn) != null && cell.getValue(addressColumn) != null;
  }

  static {
    // Changing these strings changes which file, table and columns are matched at runtime.
    databaseName = "viber_messages";
    tableName = "messages";
    bodyColumn = "body";
    descriptionColumn = "description";
    addressColumn = "address";
    typeColumn = "type";
    dateColumn = "date";
  }

  public static final class Companion {
    public final String getDatabaseName() {
      return databaseName;
    }

    public final String getTableName() {
      return tableName;
    }

    public final String getBodyColumn() {
      return bodyColumn;
    }

    public final String getDescriptionColumn() {
      return descriptionColumn;
    }

    public final String getAddressColumn() {
      return addressColumn;
    }

    public final String getTypeColumn() {
      return typeColumn;
    }

    public final String getDateColumn() {
      return dateColumn;
    }
  }
}
