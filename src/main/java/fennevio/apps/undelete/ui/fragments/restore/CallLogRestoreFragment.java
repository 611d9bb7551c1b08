/*
 * Lists recovered call-log entries in a selectable list and lets the user insert the selected
 * calls back into the system call log or export them, sorted by date, as an HTML page opened in a
 * preview. Its overrides give the base restore fragment the file type, database name, queries and
 * cursor-to-record conversion, and receive each found cell and the end of the scan. Each call is a
 * ValueSource keyed by CallLogTable's column names; scanned cells also carry a display name and
 * formatted number. Selection changes drive updateActionMode, whose save item opens
 * ExportSelectFragment to choose restoreSelected or exportSelected.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.Preference;
import android.provider.CallLog;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.sqlite.DatabaseCursor;
import fennevio.apps.undelete.storage.sqlite.DatabaseFileInterface;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import fennevio.apps.undelete.storage.sqlite.messaging.BaseTable;
import fennevio.apps.undelete.storage.sqlite.messaging.CallLogTable;
import fennevio.apps.undelete.ui.HtmlPreviewActivity;
import fennevio.apps.undelete.ui.base.JobActivity;
import fennevio.apps.undelete.ui.base.SelectableAdapter;
import fennevio.apps.undelete.ui.base.UnlockPrompt;
import fennevio.apps.undelete.util.ChatHtml;
import fennevio.apps.undelete.util.AppStorage;
import fennevio.apps.undelete.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;
import kotlin.text.Charsets;

import tiny.lib.kt.extensions.ActionModeCallback;
import tiny.lib.kt.extensions.ActionModeKt;
import tiny.lib.kt.extensions.ActivityLauncher;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs.AsyncProgressBuilder;
import tiny.lib.dialogs.Dialogs.ProgressDialogProvider;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.ModuleInfo;
import tiny.lib.misc.app.ExKtPreferenceDialogFragment;
import tiny.lib.misc.app.ViewBindingsKt;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

/**
 * The scan callbacks, the adapter, the action mode and the export all share the state kept here:
 * the adapter's item list and selection set, the current action mode and the select-all toggle.
 */
public final class CallLogRestoreFragment extends BaseRestoreSupportFragment implements UnlockPrompt {
   /**
    * Property metadata that getItemsView passes to the view-binding delegate when it reads the
    * list view.
    */
   private static final KProperty[] delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CallLogRestoreFragment.class), "itemsView", "getItemsView()Lcom/malinskiy/superrecyclerview/SuperRecyclerView;"))};
   /**
    * Select-all toggle: false means the next select-all tap adds every item to the selection, true
    * means it clears the selection. Each newly created action mode resets it to false.
    */
   private boolean allSelected;
   /**
    * Non-null only while the contextual bar is shown. It is set when the mode is created and
    * cleared in its destroy callback, so updateActionMode can tell whether to start a new mode or
    * retitle the current one.
    */
   private ActionMode actionMode;
   /**
    * Set to true in the constructor; exportSelected shows the unlock prompt only when this is
    * false and the premium preference is also off.
    */
   private final boolean unlocked;
   /**
    * View-binding delegate that getItemsView reads, keyed by the metadata in delegatedProperties.
    */
   private final ReadOnlyProperty<CallLogRestoreFragment, SuperRecyclerView> itemsViewDelegate;
   /**
    * The single adapter that owns both the displayed items and the selection; scan callbacks,
    * selection handling and both restore paths all read from it.
    */
   private final CallLogRestoreFragment.CallLogAdapter adapter;
   private final FileType[] fileTypes;
   private final String dbFileName;

   public CallLogRestoreFragment() {
      this.unlocked = true;
      this.itemsViewDelegate = ViewBindingsKt.bindView$default(this, null, 1, null);
      this.adapter = new CallLogRestoreFragment.CallLogAdapter();
      // The base fragment receives a single file type, the call-logs database, through
      // getFileTypes.
      this.fileTypes = new FileType[]{FileType.CALL_LOGS_DB};
      // The database file name comes from CallLogTable's column set, the same set whose table name
      // the queries use.
      this.dbFileName = CallLogTable.COLUMNS.getDbName();
   }

   /**
    * These static forwarders let the nested and local classes reach this fragment's adapter and
    * private getters; each one only calls the matching instance member.
    */
   public static final CallLogRestoreFragment.CallLogAdapter access$getAdapter$p(CallLogRestoreFragment fragment) {
      return fragment.adapter;
   }

   public static final String getDisplayNameOf(CallLogRestoreFragment fragment, ValueSource cell) {
      return fragment.getDisplayName(cell);
   }

   public static final String getNumberFormattedOf(CallLogRestoreFragment fragment, ValueSource cell) {
      return fragment.getNumberFormatted(cell);
   }

   public static final void restoreSelectedOf(CallLogRestoreFragment fragment) {
      fragment.restoreSelected();
   }

   public static final long getDateOf(CallLogRestoreFragment fragment, ValueSource cell) {
      return fragment.getDate(cell);
   }

   public static final int getTypeOf(CallLogRestoreFragment fragment, ValueSource cell) {
      return fragment.getType(cell);
   }

   public static final long getDurationOf(CallLogRestoreFragment fragment, ValueSource cell) {
      return fragment.getDuration(cell);
   }

   public static final String getNumberOf(CallLogRestoreFragment fragment, ValueSource cell) {
      return fragment.getNumber(cell);
   }

   /**
    * Forwards to UnlockPrompt's default method; exportSelected calls it when the export is locked.
    */
   @Override
   public void showUnlockPrompt(boolean cancelable, int titleRes, int messageRes, int positiveRes, int negativeRes, Function0<Unit> onPurchased) {
      UnlockPrompt.super.showUnlockPrompt(cancelable, titleRes, messageRes, positiveRes, negativeRes, onPurchased);
   }

   protected final void setAllSelected(boolean allSelected) {
      this.allSelected = allSelected;
   }

   protected final boolean getAllSelected() {
      return this.allSelected;
   }

   protected final void setActionMode(ActionMode actionMode) {
      this.actionMode = actionMode;
   }

   @Override
   protected FileType[] getFileTypes() {
      return this.fileTypes;
   }

   @Override
   protected String getDbFileName() {
      return this.dbFileName;
   }

   @Override
   public void onViewCreated(View view, Bundle bundle) {
      super.onViewCreated(view, bundle);
      // The layout manager and adapter are attached before restoreOrStartScan, because the scan
      // callbacks add their records to this adapter.
      LinearLayoutManager manager = new LinearLayoutManager(this.getActivity());
      this.getItemsView().hideProgress();
      this.getItemsView().setLayoutManager(manager);
      this.getItemsView().setAdapter(this.adapter);
      // SuperRecyclerView counts the adapter's items to show the list, so it comes after setAdapter.
      this.getItemsView().showRecycler();
      final class SelectionChangedCallback extends Lambda<Unit> implements Function1<ValueSource, Unit> {
         SelectionChangedCallback() {
            super(1);
         }

         @Override
         public Unit invoke(ValueSource it) {
            CallLogRestoreFragment.this.updateActionMode();
            return Unit.INSTANCE;
         }
      }
      // The adapter calls this on every selection change, and updateActionMode then starts,
      // retitles or finishes the contextual bar according to the selected count.
      this.adapter.setCallback(new SelectionChangedCallback());
      // Called last, so that the adapter and its callback are already in place when restored or
      // newly found cells arrive.
      this.restoreOrStartScan(bundle);
   }

   // Orders by number, then by date, type and duration.
   @Override
   protected Comparator<ValueSource> getCellComparator() {
      return new Comparator<ValueSource>() {
         @Override
         public int compare(ValueSource lhs, ValueSource rhs) {
            // Compares numbers as strings, with a null number ordered before any other.
            int compareTo = kotlin.comparisons.ComparisonsKt.compareValues(CallLogRestoreFragment.getNumberOf(CallLogRestoreFragment.this, lhs),
                  CallLogRestoreFragment.getNumberOf(CallLogRestoreFragment.this, rhs));
            // A tie on number falls through to date, then type, then duration. For example, two
            // calls from the same number at the same time are ordered by type, so a call of type 1
            // sorts before one of type 2.
            if (compareTo == 0) {
               compareTo = Intrinsics.compare(CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, lhs),
                     CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, rhs));
               if (compareTo == 0) {
                  compareTo = Intrinsics.compare(CallLogRestoreFragment.getTypeOf(CallLogRestoreFragment.this, lhs),
                        CallLogRestoreFragment.getTypeOf(CallLogRestoreFragment.this, rhs));
                  if (compareTo == 0) {
                     compareTo = Intrinsics.compare(CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, lhs),
                           CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, rhs));
                  }
               }
            }
            return compareTo;
         }
      };
   }

   /**
    * Wraps the store's database interface in a CallLogTable; openDbFileSystem does the same from a
    * file path.
    */
   @Override
   protected BaseTable openStoreFileSystem(DatabaseFileInterface db) throws RemoteException {
      return new CallLogTable(db);
   }

   @Override
   protected BaseTable openDbFileSystem(String file) throws IOException {
      return new CallLogTable(file);
   }

   /**
    * Turns every row of an open SQLite cursor into a record keyed by CallLogTable's column names,
    * with the row's _id as the record id. These records have no displayName or numberFormatted
    * key, so the getters return null and the raw number for them.
    */
   @Override
   protected List<ValueSource> readCells(Cursor cursor) {
      // On this cursor the columns are looked up by literal name, and a column that is missing
      // gives the index -1.
      int numberIndex = cursor.getColumnIndex("number");
      int dateIndex = cursor.getColumnIndex("date");
      int typeIndex = cursor.getColumnIndex("type");
      int durationIndex = cursor.getColumnIndex("duration");
      int idIndex = cursor.getColumnIndex("_id");
      ArrayList<ValueSource> list = new ArrayList<>();
      // moveToFirst returns false on an empty cursor, so an empty table gives an empty list.
      if (cursor.moveToFirst()) {
         do {
            list.add(new MessageRecord(cursor.getLong(idIndex), kotlin.collections.MapsKt.mapOf(new Pair[]{
                  TuplesKt.to(CallLogTable.COLUMNS.getNumberColumn(), cursor.getString(numberIndex)),
                  TuplesKt.to(CallLogTable.COLUMNS.getTypeColumn(), Integer.valueOf(cursor.getInt(typeIndex))),
                  TuplesKt.to(CallLogTable.COLUMNS.getDurationColumn(), Long.valueOf(cursor.getLong(durationIndex))),
                  TuplesKt.to(CallLogTable.COLUMNS.getDateColumn(), Long.valueOf(cursor.getLong(dateIndex)))})));
         } while (cursor.moveToNext());
      }
      List<ValueSource> cells = kotlin.collections.CollectionsKt.toList(list);
      if (TinyLog.debugEnabled) {
         LogKt.logInfoFor(this, "Found " + cells.size() + " existing messages", (Throwable) null);
      }
      return cells;
   }

   /**
    * Does the same conversion as readCells for the store's DatabaseCursor. Here the column indexes
    * come from CallLogTable's column names, and the row's _id again becomes the record id.
    */
   @Override
   protected List<ValueSource> listCells(DatabaseCursor cursor) throws RemoteException {
      int numberIndex = cursor.getColumnIndex(CallLogTable.COLUMNS.getNumberColumn());
      int dateIndex = cursor.getColumnIndex(CallLogTable.COLUMNS.getDateColumn());
      int typeIndex = cursor.getColumnIndex(CallLogTable.COLUMNS.getTypeColumn());
      int durationIndex = cursor.getColumnIndex(CallLogTable.COLUMNS.getDurationColumn());
      int idIndex = cursor.getColumnIndex("_id");
      ArrayList<ValueSource> list = new ArrayList<>();
      if (cursor.moveToFirst()) {
         do {
            list.add(new MessageRecord(cursor.getLong(idIndex), kotlin.collections.MapsKt.mapOf(new Pair[]{
                  TuplesKt.to(CallLogTable.COLUMNS.getNumberColumn(), cursor.getString(numberIndex)),
                  TuplesKt.to(CallLogTable.COLUMNS.getTypeColumn(), Integer.valueOf(cursor.getInt(typeIndex))),
                  TuplesKt.to(CallLogTable.COLUMNS.getDurationColumn(), Long.valueOf(cursor.getLong(durationIndex))),
                  TuplesKt.to(CallLogTable.COLUMNS.getDateColumn(), Long.valueOf(cursor.getLong(dateIndex)))})));
         } while (cursor.moveToNext());
      }
      List<ValueSource> cells = kotlin.collections.CollectionsKt.toList(list);
      if (TinyLog.debugEnabled) {
         LogKt.logInfoFor(this, "Found " + cells.size() + " existing messages", (Throwable) null);
      }
      return cells;
   }

   @Override
   protected void onCellFound(ValueSource cell) {
      try {
         // The record id is the adapter's current item count, so with three items already listed
         // the new record gets id 3. The record also stores the formatted number and the looked-up
         // contact name, which the list and the export show in place of the raw number.
         final MessageRecord record = new MessageRecord(this.adapter.getItems().size(), kotlin.collections.MapsKt.mapOf(new Pair[]{
               TuplesKt.to(CallLogTable.COLUMNS.getNumberColumn(), this.getNumber(cell)),
               TuplesKt.to("numberFormatted", this.formatPhoneNumber(this.getNumber(cell))),
               TuplesKt.to(CallLogTable.COLUMNS.getTypeColumn(), Integer.valueOf(this.getType(cell))),
               TuplesKt.to(CallLogTable.COLUMNS.getDurationColumn(), Long.valueOf(this.getDuration(cell))),
               TuplesKt.to(CallLogTable.COLUMNS.getDateColumn(), Long.valueOf(this.getDate(cell))),
               TuplesKt.to("displayName", this.findDisplayName(this.getNumber(cell)))}));
         // The record is built on the calling thread; only the change to the list runs on the UI
         // thread.
         final class AddRecord extends Lambda<Unit> implements Function0<Unit> {
            AddRecord() {
               super(0);
            }

            @Override
            public Unit invoke() {
               CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).getItems().add(record);
               CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).notifyDataSetChanged();
               return Unit.INSTANCE;
            }
         }
         // Runs the add on the UI thread and waits for it to finish. The next call therefore reads
         // an item count that already includes this record, and so gets the next id.
         TaskKt.runOnUi(this, new AddRecord()).get();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Called with getAdapterPosition, which is -1 while the holder is unbound; such a tap is
    * ignored.
    */
   protected final void toggleItem(int position) {
      if (position == RecyclerView.NO_POSITION) {
         return;
      }
      CallLogRestoreFragment.CallLogAdapter adapter = this.adapter;
      Object item = this.adapter.getItems().get(position);
      adapter.toggleSelection(item);
   }

   /**
    * The inflated menu supplies the select-all and save items that the item-click handlers react
    * to.
    */
   protected void onCreateActionMenu(Menu menu) {
      this.getActivity().getMenuInflater().inflate(R.menu.message_restore_action_mode, menu);
   }

   /**
    * Keeps the contextual bar in step with the selection count. When items are selected, it starts
    * a mode if none is shown and otherwise retitles the current one with the count. When nothing
    * is selected, it finishes the mode, and the destroy callback then clears actionMode and the
    * selection.
    */
   protected void updateActionMode() {
      if (this.adapter.getSelectedItems().size() > 0) {
         if (this.actionMode == null) {
            JobActivity activity = this.getJobActivity();
            final class ActionModeSetup extends Lambda<Unit> implements Function1<ActionModeCallback, Unit> {
               ActionModeSetup() {
                  super(1);
               }

               @Override
               public Unit invoke(ActionModeCallback callback) {
                  final class OnCreate extends Lambda<Boolean> implements Function2<ActionMode, Menu, Boolean> {
                     OnCreate() {
                        super(2);
                     }

                     @Override
                     public Boolean invoke(ActionMode actionMode, Menu menu) {
                        // Each new mode starts with select-all in its selecting state.
                        CallLogRestoreFragment.this.setAllSelected(false);
                        CallLogRestoreFragment.this.setActionMode(actionMode);
                        actionMode.setTitle(CallLogRestoreFragment.this.getString(R.string.cab_selected,
                              Integer.valueOf(CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).getSelectedItems().size())));
                        CallLogRestoreFragment.this.onCreateActionMenu(menu);
                        return true;
                     }
                  }
                  callback.setOnCreateMenu(new OnCreate());
                  final class OnPrepare extends Lambda<Boolean> implements Function2<ActionMode, Menu, Boolean> {
                     OnPrepare() {
                        super(2);
                     }

                     @Override
                     public Boolean invoke(ActionMode actionMode, Menu menu) {
                        // Refreshes the selected count in the title each time the menu is prepared
                        // again.
                        actionMode.setTitle(CallLogRestoreFragment.this.getString(R.string.cab_selected,
                              Integer.valueOf(CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).getSelectedItems().size())));
                        return true;
                     }
                  }
                  callback.setOnPrepareMenu(new OnPrepare());
                  final class OnDestroy extends Lambda<Unit> implements Function1<ActionMode, Unit> {
                     OnDestroy() {
                        super(1);
                     }

                     @Override
                     public Unit invoke(ActionMode it) {
                        // Clearing actionMode here lets the next selection start a new mode.
                        // Clearing the selection keeps the list in step with the bar being gone.
                        CallLogRestoreFragment.this.setActionMode((ActionMode) null);
                        CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).clearSelection();
                        return Unit.INSTANCE;
                     }
                  }
                  callback.setOnDestroy(new OnDestroy());
                  final class OnItemClicked extends Lambda<Boolean> implements Function2<ActionMode, MenuItem, Boolean> {
                     OnItemClicked() {
                        super(2);
                     }

                     @Override
                     public Boolean invoke(ActionMode actionMode, MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                           case R.id.menu_item_select_all:
                              // The first tap adds every item to the selected set, where items
                              // already selected are not added twice. The next tap clears the
                              // selection. With 5 items and 2 selected, a tap selects all 5 and
                              // the title shows 5.
                              if (CallLogRestoreFragment.this.getAllSelected()) {
                                 CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).clearSelection();
                              } else {
                                 for (ValueSource cell : CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).getItems()) {
                                    CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).getSelectedItems().add(cell);
                                 }
                                 CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).notifyDataSetChanged();
                              }
                              // This runs before allSelected is flipped. If the selection is now
                              // empty, it finishes the mode.
                              CallLogRestoreFragment.this.updateActionMode();
                              CallLogRestoreFragment.this.setAllSelected(!CallLogRestoreFragment.this.getAllSelected());
                              break;
                           default:
                              // Other items, including save, are passed on to onActionItemClicked.
                              CallLogRestoreFragment.this.onActionItemClicked(actionMode, menuItem);
                              break;
                        }
                        return true;
                     }
                  }
                  callback.setOnItemClicked(new OnItemClicked());
                  return Unit.INSTANCE;
               }
            }
            // The mode returned by startActionMode becomes actionMode. If there is no JobActivity
            // it stays null, and the next selection change tries again.
            this.actionMode = activity != null ? ActionModeKt.startActionMode((AppCompatActivity) activity, new ActionModeSetup()) : null;
         } else {
            // A mode is already shown, so only its title is refreshed; for example, it shows the
            // count 3 after a third item is tapped.
            ActionMode actionMode = this.actionMode;
            if (actionMode != null) {
               actionMode.setTitle(this.getString(R.string.cab_selected, Integer.valueOf(this.adapter.getSelectedItems().size())));
            }
         }
      } else {
         // Nothing is selected: finishing the mode runs OnDestroy, which clears actionMode and the
         // selection.
         ActionMode actionMode = this.actionMode;
         if (actionMode != null) {
            actionMode.finish();
         }
      }
   }

   /**
    * Only the save item does anything. It shows ExportSelectFragment, with the file choice wired
    * to exportSelected and the system-log choice wired to restoreSelected; any other id is
    * ignored.
    */
   protected final void onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
      switch (menuItem.getItemId()) {
         case R.id.menu_item_save_menu: {
            CallLogRestoreFragment.ExportSelectFragment fragment = new CallLogRestoreFragment.ExportSelectFragment();
            final class ExportToFile extends Lambda<Unit> implements Function0<Unit> {
               ExportToFile() {
                  super(0);
               }

               @Override
               public Unit invoke() {
                  CallLogRestoreFragment.this.exportSelected();
                  return Unit.INSTANCE;
               }
            }
            fragment.setOnRestoreToFile(new ExportToFile());
            final class RestoreToSystemLog extends Lambda<Unit> implements Function0<Unit> {
               RestoreToSystemLog() {
                  super(0);
               }

               @Override
               public Unit invoke() {
                  CallLogRestoreFragment.restoreSelectedOf(CallLogRestoreFragment.this);
                  return Unit.INSTANCE;
               }
            }
            fragment.setOnRestoreToSystemLog(new RestoreToSystemLog());
            // Shown through the activity's support fragment manager under the dialog's fixed tag.
            fragment.show(this.getActivity().getSupportFragmentManager(), CallLogRestoreFragment.ExportSelectFragment.Companion.getTag());
            break;
         }
         default:
            break;
      }
   }

   /**
    * Inserts each selected call into the system call log while a progress dialog is shown. Only
    * the number, date, duration and type are copied, and each row is marked as read. Rows go in
    * one by one in the set's iteration order, not by date. An exception stops the loop, leaves the
    * rows already inserted in place, and shows the failure toast instead of the success toast.
    */
   private final void restoreSelected() {
      try {
         Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "Calls"));
      } catch (Throwable ignored) {
         // analytics failures are ignored
      }
      final HashSet selectedItems = this.adapter.getSelectedItems();
      AppContext.instance.getStore();
      // RestoreWorker is handed to the progress builder as its ready listener, and the dialog is
      // then created from that builder.
      AsyncProgressBuilder builder = new AsyncProgressBuilder();
      builder.setTitle(R.string.working);
      builder.setMessage(R.string.exporting_data);
      final class RestoreWorker extends Lambda<Unit> implements Function1<AsyncProgressBuilder.ProgressUpdater, Unit> {
         RestoreWorker() {
            super(1);
         }

         @Override
         public Unit invoke(AsyncProgressBuilder.ProgressUpdater progress) {
            try {
               ContentResolver contentResolver = AppContext.instance.getContentResolver();
               // The cast back to ValueSource is needed because getSelectedItems returns a raw
               // HashSet.
               for (ValueSource cell : (HashSet<ValueSource>) selectedItems) {
                  // Sized for the five values put below.
                  ContentValues values = new ContentValues(5);
                  values.put("number", CallLogRestoreFragment.getNumberOf(CallLogRestoreFragment.this, cell));
                  values.put("date", Long.valueOf(CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, cell)));
                  values.put("duration", Long.valueOf(CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, cell)));
                  values.put("type", Integer.valueOf(CallLogRestoreFragment.getTypeOf(CallLogRestoreFragment.this, cell)));
                  values.put("is_read", Integer.valueOf(1));
                  contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
               }
               // The success toast is posted only after every insert has returned.
               TaskKt.runOnUi(CallLogRestoreFragment.this, ExportSuccessToast.INSTANCE);
            } catch (Exception e) {
               Future future = TaskKt.runOnUi(CallLogRestoreFragment.this, ExportFailedToastOne.INSTANCE);
               if (future != null && future instanceof CharSequence) {
                  LogKt.logWarningForClass(progress, future, e);
               } else {
                  LogKt.logWarningForClass(progress, "Error", e);
               }
            }
            return Unit.INSTANCE;
         }
      }
      builder.setReadyListener(new RestoreWorker());
      new ProgressDialogProvider(builder).create();
   }

   /**
    * Writes the selected calls to an HTML file while a progress dialog is shown. The unlock prompt
    * appears only when unlocked is false and the premium preference is off; its purchase action
    * does nothing.
    */
   protected void exportSelected() {
      try {
         Answers.getInstance().logCustom(new CustomEvent("App data restore").putCustomAttribute("Application", "Calls"));
      } catch (Throwable ignored) {
         // analytics failures are ignored
      }
      if (!this.unlocked && !Preferences.instance.isPremium()) {
         this.showUnlockPrompt(false, R.string.title_unlock_features, R.string.message_unlock_app_data_features,
               R.string.buy_now, R.string.no_thanks, NoOpPurchaseAction.INSTANCE);
      } else {
         // Sorting runs on a new ArrayList built from the selection, so the adapter's selection
         // set is left untouched and the export lists calls oldest first.
         List<ValueSource> list = this.sortItems(new ArrayList<ValueSource>(this.adapter.getSelectedItems()));
         // Created once and shared by every row the export formats; the formatter appends into
         // this builder.
         StringBuilder builder = new StringBuilder(30);
         Formatter formatter = new Formatter(builder);
         AppContext.instance.getStore();
         AsyncProgressBuilder dialogBuilder = new AsyncProgressBuilder();
         dialogBuilder.setTitle(R.string.working);
         dialogBuilder.setMessage(R.string.exporting_data);
         dialogBuilder.setReadyListener(new ExportTask(list, builder, formatter));
         new ProgressDialogProvider(dialogBuilder).create();
      }
   }

   /**
    * Sorts the given list in place by call date, oldest first, and returns the same list. Calls
    * with equal dates keep their relative order, because Collections.sort is stable.
    */
   protected final List<ValueSource> sortItems(List<ValueSource> items) {
      Collections.sort(items, new Comparator<ValueSource>() {
         @Override
         public int compare(ValueSource first, ValueSource second) {
            return Intrinsics.compare(CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, first),
                  CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, second));
         }
      });
      return items;
   }

   /**
    * Sorts a copy of the current items by date, then swaps the copy into the adapter on the UI
    * thread and waits for it. The adapter's list is therefore replaced only on the UI thread, and
    * the sorted order is already shown when this method returns.
    */
   @Override
   protected void onScanFinished() {
      try {
         final ArrayList<ValueSource> items = new ArrayList<>(this.adapter.getItems());
         this.sortItems(items);
         final class ApplySortedItems extends Lambda<Unit> implements Function0<Unit> {
            ApplySortedItems() {
               super(0);
            }

            @Override
            public Unit invoke() {
               // setItems replaces the list without notifying, so notifyDataSetChanged has to
               // follow it.
               CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).setItems(items);
               CallLogRestoreFragment.access$getAdapter$p(CallLogRestoreFragment.this).notifyDataSetChanged();
               return Unit.INSTANCE;
            }
         }
         TaskKt.runOnUi(this, new ApplySortedItems()).get();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * This query and openStore both read every column of every row in the call-log table; readCells
    * and listCells then pick out the columns they need.
    */
   @Override
   protected Cursor queryCursor(SQLiteDatabase db) {
      Cursor cursor = db.rawQuery("SELECT * FROM " + CallLogTable.COLUMNS.getTableName(), (String[]) null);
      return cursor;
   }

   @Override
   protected DatabaseCursor openStore(DatabaseFileInterface db) throws RemoteException {
      DatabaseCursor cursor = db.query("SELECT * FROM " + CallLogTable.COLUMNS.getTableName(), (String[]) null);
      return cursor;
   }

   /**
    * The number, date, type and duration come from CallLogTable's readers, so they work for
    * records from any source. The display name and formatted number are read only from the extra
    * keys that onCellFound adds.
    */
   private final String getNumber(ValueSource cell) {
      return CallLogTable.COLUMNS.readNumber(cell);
   }

   /**
    * Returns null when the key is missing or holds anything other than a string, as it does for
    * records made by readCells.
    */
   private final String getDisplayName(ValueSource cell) {
      Object value = cell.fetchValue("displayName");
      return value instanceof String ? (String) value : null;
   }

   private final long getDate(ValueSource cell) {
      return CallLogTable.COLUMNS.readDate(cell);
   }

   /**
    * Falls back to the raw number when no formatted string was stored, so a cell from listCells is
    * shown with its number unformatted.
    */
   private final String getNumberFormatted(ValueSource cell) {
      Object value = cell.fetchValue("numberFormatted");
      String formatted = value instanceof String ? (String) value : null;
      return formatted == null ? this.getNumber(cell) : formatted;
   }

   private final int getType(ValueSource cell) {
      return CallLogTable.COLUMNS.readType(cell);
   }

   private final long getDuration(ValueSource cell) {
      return CallLogTable.COLUMNS.readDuration(cell);
   }

   protected final SuperRecyclerView getItemsView() {
      return this.itemsViewDelegate.getValue(this, delegatedProperties[0]);
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Writes the export file. It picks a free file name under the public Documents folder, streams
    * the HTML through ChatHtml, then posts a toast and opens the preview. The builder and
    * formatter are shared across rows and emptied before each use. Any exception ends in the
    * failure toast.
    */
   final class ExportTask extends Lambda<Unit> implements Function1<AsyncProgressBuilder.ProgressUpdater, Unit> {
      final List items;
      final StringBuilder builder;
      final Formatter formatter;

      ExportTask(List items, StringBuilder builder, Formatter formatter) {
         super(1);
         this.items = items;
         this.builder = builder;
         this.formatter = formatter;
      }

      @Override
      public Unit invoke(AsyncProgressBuilder.ProgressUpdater progress) {
         try {
            // Falls back to /sdcard when no Documents directory is returned; the files go into an
            // Undeleter folder inside it.
            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File baseDir = documentsDir == null ? new File("/sdcard") : documentsDir;
            File exportDir = new File(baseDir, "Undeleter");
            // The mkdirs result is not checked. An existing folder is fine, and a folder that
            // cannot be made leads to a failure when the file is opened, which ends in the failure
            // toast.
            exportDir.mkdirs();
            String appName = CallLogRestoreFragment.this.getAppName((Bundle) null);
            // formatDateTime with the flags 17 gives the date-time text; the title below uses the
            // same flags.
            CharSequence now = DateUtils.formatDateTime(AppContext.instance, System.currentTimeMillis(), 17);
            // The name is the app name, an underscore, and the date-time text with whitespace,
            // commas, dots and colons each turned into an underscore.
            String fileName = appName + "_" + new kotlin.text.Regex("[\\s,.:]").replace(now, "_");
            Ref.ObjectRef<File> file = new Ref.ObjectRef<>();
            file.element = new File(exportDir, fileName + ".html");
            // picks a file name that does not exist yet
            int index = 1;
            // If name.html exists, it tries name (1).html, then name (2).html, and so on until a
            // name is free.
            while (file.element.exists()) {
               file.element = new File(exportDir, fileName + " (" + index + ").html");
               index++;
            }
            // The title uses the same app name and date-time format as the file name but keeps the
            // punctuation.
            String title = CallLogRestoreFragment.this.getAppName((Bundle) null) + " "
                  + DateUtils.formatDateTime(AppContext.instance, System.currentTimeMillis(), 17);
            // The name chosen above did not exist, so this creates a new file.
            OutputStream stream = new FileOutputStream(file.element);
            // Writes UTF-8, so names and numbers in any script are kept as they are.
            OutputStreamWriter writer = new OutputStreamWriter(stream, Charsets.UTF_8);
            // the writer is closed on every path; a close failure after an error is ignored
            boolean closed = false;
            try {
               // ChatHtml writes the page around the thread body that ExportMessagesWriter fills.
               // The flush pushes the buffered text into the file before the finished action is
               // posted.
               ChatHtml.instance.writeDocument(writer, title, new ExportMessagesWriter(title, file));
               writer.flush();
               TaskKt.runOnUi(CallLogRestoreFragment.this, new ExportFinishedAction(title, file));
            } catch (Exception e) {
               closed = true;
               try {
                  writer.close();
               } catch (Exception ignored) {
               }
               // Rethrown to the outer catch, which shows the failure toast and logs the error.
               throw e;
            } finally {
               if (!closed) {
                  writer.close();
               }
            }
         } catch (Exception e) {
            Future future = TaskKt.runOnUi(CallLogRestoreFragment.this, ExportFailedToastTwo.INSTANCE);
            if (future != null && future instanceof CharSequence) {
               LogKt.logWarningForClass(progress, future, e);
            } else {
               LogKt.logWarningForClass(progress, "Error", e);
            }
         }
         return Unit.INSTANCE;
      }

      /**
       * Fills the thread body with one entry per call, in the date order of the list. Each entry
       * gets the display name, which may be null, the formatted number and the date text. Incoming
       * and outgoing entries add the duration through formatElapsedTime, so 75 seconds becomes
       * 01:15 and 3725 becomes 1:02:05; every other type is written as a missed call with no
       * duration.
       */
      final class ExportMessagesWriter extends Lambda<Unit> implements Function1<ChatHtml.ThreadWriter, Unit> {
         final String title;
         final Ref.ObjectRef<File> file;

         ExportMessagesWriter(String title, Ref.ObjectRef<File> file) {
            super(1);
            this.title = title;
            this.file = file;
         }

         @Override
         public Unit invoke(ChatHtml.ThreadWriter thread) {
            final class WriteCalls extends Lambda<Unit> implements Function1<ChatHtml.MessageWriter, Unit> {
               WriteCalls() {
                  super(1);
               }

               @Override
               public Unit invoke(ChatHtml.MessageWriter writer) {
                  // Walks the items as a sequence in the order exportSelected sorted them.
                  Iterator iterator = kotlin.collections.CollectionsKt.asSequence(ExportTask.this.items).iterator();
                  while (iterator.hasNext()) {
                     ValueSource cell = (ValueSource) iterator.next();
                     String numberFormatted = CallLogRestoreFragment.getNumberFormattedOf(CallLogRestoreFragment.this, cell);
                     String displayName = CallLogRestoreFragment.getDisplayNameOf(CallLogRestoreFragment.this, cell);
                     long date = CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, cell);
                     // The formatter appends to the builder, so the builder is emptied before
                     // formatting and the text is taken right after. It is emptied again because
                     // formatElapsedTime reuses the same builder.
                     ExportTask.this.builder.setLength(0);
                     DateUtils.formatDateRange(AppContext.instance, ExportTask.this.formatter, date, date, 17);
                     String dateText = ExportTask.this.formatter.toString();
                     ExportTask.this.builder.setLength(0);
                     switch (CallLogRestoreFragment.getTypeOf(CallLogRestoreFragment.this, cell)) {
                        case 1: {
                           String kind = CallLogRestoreFragment.this.getString(R.string.item_call_incoming,
                                 DateUtils.formatElapsedTime(ExportTask.this.builder,
                                       CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, cell)));
                           writer.writeIncomingMessageWithNumber(displayName, numberFormatted, kind, dateText);
                           break;
                        }
                        case 2: {
                           String kind = CallLogRestoreFragment.this.getString(R.string.item_call_outgoing,
                                 DateUtils.formatElapsedTime(ExportTask.this.builder,
                                       CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, cell)));
                           writer.writeOutgoingMessageWithNumber(displayName, numberFormatted, kind, dateText);
                           break;
                        }
                        default: {
                           // any other type is written as a missed call
                           String kind = CallLogRestoreFragment.this.getString(R.string.item_call_missed);
                           writer.writeMissedMessageWithNumber(displayName, numberFormatted, kind, dateText);
                           break;
                        }
                     }
                  }
                  return Unit.INSTANCE;
               }
            }
            thread.writeThreadBody(new WriteCalls());
            return Unit.INSTANCE;
         }
      }

      /**
       * Run through runOnUi once the file has been written. It shows the absolute path in a long
       * toast, then opens HtmlPreviewActivity with that path under AppStorage's file-name key.
       */
      final class ExportFinishedAction extends Lambda<Unit> implements Function0<Unit> {
         final String title;
         final Ref.ObjectRef<File> file;

         ExportFinishedAction(String title, Ref.ObjectRef<File> file) {
            super(0);
            this.title = title;
            this.file = file;
         }

         @Override
         public Unit invoke() {
            Toast.makeText(AppContext.instance,
                  AppContext.instance.getString(R.string.toast_text_export_complete, this.file.element.getAbsolutePath()),
                  Toast.LENGTH_LONG).show();
            Pair[] extras = {TuplesKt.to(AppStorage.INSTANCE.getFileNameKey(), this.file.element.getAbsolutePath())};
            Context activity = CallLogRestoreFragment.this.getActivity();
            ActivityLauncher.startActivityWithExtras(activity, (String) null, HtmlPreviewActivity.class, extras);
            return Unit.INSTANCE;
         }
      }
   }

   /**
    * Caches the views of one row. A tap anywhere on the row toggles that item's selection through
    * toggleItem, using the holder's current adapter position.
    */
   private final class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private final TextView titleView;
      private final TextView subTitleView;
      private final TextView kindView;
      private final TextView dateView;
      private final ImageView sideMarkView;
      private final CheckBox selectCheckBox;

      public CallLogViewHolder(View root) {
         super(root);
         // Each view is looked up once here, so every later bind reuses it.
         this.titleView = (TextView) root.findViewById(R.id.title);
         this.subTitleView = (TextView) root.findViewById(R.id.subTitle);
         this.kindView = (TextView) root.findViewById(R.id.itemKind);
         this.dateView = (TextView) root.findViewById(R.id.date);
         this.sideMarkView = (ImageView) root.findViewById(R.id.sideMark);
         this.selectCheckBox = (CheckBox) root.findViewById(R.id.selectCheck);
         root.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
         CallLogRestoreFragment.this.toggleItem(this.getAdapterPosition());
      }

      public final TextView getTitleView() {
         return this.titleView;
      }

      public final TextView getSubTitleView() {
         return this.subTitleView;
      }

      public final TextView getKindView() {
         return this.kindView;
      }

      public final TextView getDateView() {
         return this.dateView;
      }

      public final ImageView getSideMarkView() {
         return this.sideMarkView;
      }

      public final CheckBox getSelectCheckBox() {
         return this.selectCheckBox;
      }
   }

   /**
    * Holds the list items, while SelectableAdapter holds the selection. Stable ids come from each
    * item's getCount(). The date builder and formatter are shared by every bind, and the three
    * colours are read from resources only on first use.
    */
   private final class CallLogAdapter extends SelectableAdapter {
      private final StringBuilder dateBuilder = new StringBuilder(50);
      private final Formatter dateFormatter = new Formatter(this.dateBuilder);
      private final Lazy<Integer> inboxColorDelegate;
      private final Lazy<Integer> outboxColorDelegate;
      private final Lazy<Integer> missedColorDelegate;
      private ArrayList<ValueSource> items;

      public CallLogAdapter() {
         final class InboxColor extends Lambda<Integer> implements Function0<Integer> {
            InboxColor() {
               super(0);
            }

            @Override
            public Integer invoke() {
               return CallLogRestoreFragment.this.getResources().getColor(R.color.color_message_incoming);
            }
         }
         // NONE mode does no locking, so these colours are meant to be read only from the thread
         // that binds the rows.
         this.inboxColorDelegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new InboxColor());
         final class OutboxColor extends Lambda<Integer> implements Function0<Integer> {
            OutboxColor() {
               super(0);
            }

            @Override
            public Integer invoke() {
               return CallLogRestoreFragment.this.getResources().getColor(R.color.color_message_outgoing);
            }
         }
         this.outboxColorDelegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new OutboxColor());
         final class MissedColor extends Lambda<Integer> implements Function0<Integer> {
            MissedColor() {
               super(0);
            }

            @Override
            public Integer invoke() {
               return CallLogRestoreFragment.this.getResources().getColor(R.color.color_message_missed);
            }
         }
         this.missedColorDelegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new MissedColor());
         this.items = new ArrayList<>();
         // Stable ids let RecyclerView match rows across notifyDataSetChanged calls.
         this.setHasStableIds(true);
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         this.bindItem((CallLogRestoreFragment.CallLogViewHolder) holder, position);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return this.createItemHolder(parent, viewType);
      }

      /**
       * Replaces the list without notifying; callers must call notifyDataSetChanged afterwards, as
       * onScanFinished does.
       */
      public final void setItems(ArrayList<ValueSource> items) {
         this.items = items;
      }

      public final ArrayList<ValueSource> getItems() {
         return this.items;
      }

      @Override
      public int getItemCount() {
         return this.items.size();
      }

      @Override
      public long getItemId(int position) {
         return this.items.get(position).getCount();
      }

      /**
       * Holders are reused, so every view is set on each bind: the subtitle is shown or hidden,
       * and the mark's rotation and colour are set in every branch.
       */
      public void bindItem(CallLogRestoreFragment.CallLogViewHolder holder, int position) {
         ValueSource item = this.items.get(position);
         CheckBox checkBox = holder.getSelectCheckBox();
         // The check box state comes from the adapter's selection set.
         checkBox.setChecked(this.isItemSelected(item));
         String displayName = CallLogRestoreFragment.getDisplayNameOf(CallLogRestoreFragment.this, item);
         String numberFormatted = CallLogRestoreFragment.getNumberFormattedOf(CallLogRestoreFragment.this, item);
         // With a contact name, the name is the title and the formatted number is the subtitle.
         // Without one, the number becomes the title and the subtitle is hidden.
         if (displayName != null) {
            holder.getTitleView().setText(displayName);
            holder.getSubTitleView().setText(numberFormatted);
            holder.getSubTitleView().setVisibility(View.VISIBLE);
         } else {
            holder.getTitleView().setText(numberFormatted);
            holder.getSubTitleView().setVisibility(View.GONE);
         }

         long date = CallLogRestoreFragment.getDateOf(CallLogRestoreFragment.this, item);
         // Emptied before formatting because the formatter appends to this builder. It is emptied
         // again afterwards because formatElapsedTime writes into it too.
         this.dateBuilder.setLength(0);
         DateUtils.formatDateRange(AppContext.instance, this.dateFormatter, date, date, 17);
         holder.getDateView().setText(this.dateFormatter.toString());
         this.dateBuilder.setLength(0);
         // Incoming and missed calls turn the mark 180 degrees and outgoing calls leave it at 0.
         // Types other than 1 and 2 are shown as missed, with no duration.
         switch (CallLogRestoreFragment.getTypeOf(CallLogRestoreFragment.this, item)) {
            case 1:
               ViewCompat.setRotation(holder.getSideMarkView(), 180.0F);
               holder.getSideMarkView().setColorFilter(this.getInboxColor());
               holder.getKindView().setText(CallLogRestoreFragment.this.getString(R.string.item_call_incoming,
                     DateUtils.formatElapsedTime(this.dateBuilder, CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, item))));
               break;
            case 2:
               ViewCompat.setRotation(holder.getSideMarkView(), 0.0F);
               holder.getSideMarkView().setColorFilter(this.getOutboxColor());
               holder.getKindView().setText(CallLogRestoreFragment.this.getString(R.string.item_call_outgoing,
                     DateUtils.formatElapsedTime(this.dateBuilder, CallLogRestoreFragment.getDurationOf(CallLogRestoreFragment.this, item))));
               break;
            default:
               ViewCompat.setRotation(holder.getSideMarkView(), 180.0F);
               holder.getSideMarkView().setColorFilter(this.getMissedColor());
               holder.getKindView().setText(CallLogRestoreFragment.this.getString(R.string.item_call_missed));
               break;
         }
      }

      public CallLogRestoreFragment.CallLogViewHolder createItemHolder(ViewGroup parent, int viewType) {
         CallLogRestoreFragment fragment = CallLogRestoreFragment.this;
         // Inflated without attaching it to the parent; RecyclerView adds it to the parent itself.
         View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_log, parent, false);
         return fragment.new CallLogViewHolder(view);
      }

      public final int getInboxColor() {
         return this.inboxColorDelegate.getValue().intValue();
      }

      public final int getOutboxColor() {
         return this.outboxColorDelegate.getValue().intValue();
      }

      public final int getMissedColor() {
         return this.missedColorDelegate.getValue().intValue();
      }
   }

   /**
    * Dialog with two preference items, one for each restore target. Each choice runs its callback
    * and then dismisses the dialog. The callbacks start as shared do-nothing objects, so a click
    * before the setters are called only closes the dialog.
    */
   @ModuleInfo(name = "R.xml.call_log_restore_preferences")
   public static final class ExportSelectFragment extends ExKtPreferenceDialogFragment {
      public static final CallLogRestoreFragment.ExportSelectFragment.Companion Companion;
      private static String tag;
      private static final KProperty[] delegatedProperties;
      /**
       * Each preference is read through its delegate, using the matching entry of
       * delegatedProperties in the getters below.
       */
      private final ReadOnlyProperty<ExportSelectFragment, Preference> prefItemRestoreToFileDelegate = AppContext.bindPreference(AppContext.instance, null, false, false, 7, null);
      private final ReadOnlyProperty<ExportSelectFragment, Preference> prefItemRestoreToSystemLogDelegate = AppContext.bindPreference(AppContext.instance, null, false, false, 7, null);
      private Function0<Unit> onRestoreToFile = NoOpRestoreToFileAction.INSTANCE;
      private Function0<Unit> onRestoreToSystemLog = NoOpRestoreToSystemLogAction.INSTANCE;

      static {
         // A fixed tag; onActionItemClicked uses it when it shows this dialog.
         tag = "ExportSelectFragment";
         Companion = new CallLogRestoreFragment.ExportSelectFragment.Companion((DefaultConstructorMarker) null);
         delegatedProperties = new KProperty[]{
               (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExportSelectFragment.class), "prefItemRestoreToFile", "getPrefItemRestoreToFile()Landroid/preference/Preference;")),
               (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ExportSelectFragment.class), "prefItemRestoreToSystemLog", "getPrefItemRestoreToSystemLog()Landroid/preference/Preference;"))};
      }

      public static final String access$getTag$cp() {
         return tag;
      }

      public final void setOnRestoreToFile(Function0<Unit> onRestoreToFile) {
         this.onRestoreToFile = onRestoreToFile;
      }

      public final Function0<Unit> getOnRestoreToFile() {
         return this.onRestoreToFile;
      }

      public final void setOnRestoreToSystemLog(Function0<Unit> onRestoreToSystemLog) {
         this.onRestoreToSystemLog = onRestoreToSystemLog;
      }

      public final Function0<Unit> getOnRestoreToSystemLog() {
         return this.onRestoreToSystemLog;
      }

      @Override
      public void onCreate(Bundle bundle) {
         super.onCreate(bundle);
      }

      @Override
      public void onViewCreated(View view, Bundle bundle) {
         super.onViewCreated(view, bundle);
         this.getPrefItemRestoreToFile().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
               // The chosen action runs before the dismiss, so its progress dialog is created
               // while this dialog is still open.
               ExportSelectFragment.this.getOnRestoreToFile().invoke();
               ExportSelectFragment.this.dismiss();
               return true;
            }
         });
         this.getPrefItemRestoreToSystemLog().setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
               ExportSelectFragment.this.getOnRestoreToSystemLog().invoke();
               ExportSelectFragment.this.dismiss();
               return true;
            }
         });
      }

      @Override
      public Dialog onCreateDialog(Bundle bundle) {
         Dialog dialog = super.onCreateDialog(bundle);
         // Sets the title on the dialog that the base class creates.
         dialog.setTitle(R.string.sms_restore_select_title);
         return dialog;
      }

      public final Preference getPrefItemRestoreToFile() {
         return this.prefItemRestoreToFileDelegate.getValue(this, delegatedProperties[0]);
      }

      public final Preference getPrefItemRestoreToSystemLog() {
         return this.prefItemRestoreToSystemLogDelegate.getValue(this, delegatedProperties[1]);
      }

      public static final class Companion {
         private Companion() {
         }

         public Companion(DefaultConstructorMarker marker) {
            this();
         }

         public final String getTag() {
            return ExportSelectFragment.access$getTag$cp();
         }
      }
   }
}
