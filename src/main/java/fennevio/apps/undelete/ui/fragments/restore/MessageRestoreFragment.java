/*
 * Lists recovered message cells grouped into expandable conversations and lets the user select and
 * export them. Subclasses supply each cell's folder, date, name, address, subject and group key.
 * onCellFound places each cell into a group on the UI thread, and onScanFinished sorts cells and
 * groups by date. MessageExpandableItemAdapter owns the group list, with a position-keyed
 * selection per group plus an adapter-wide set of selected cells. Selection changes call
 * updateActionMode, whose contextual bar offers select-all and export. onViewCreated must run
 * before the scan callbacks, because it creates the adapter they read.
 */
package fennevio.apps.undelete.ui.fragments.restore;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.sqlite.ValueSource;
import tiny.lib.misc.app.BaseActivity;
import fennevio.apps.undelete.ui.base.CellGroup;
import fennevio.apps.undelete.ui.base.HitTestViewHolder;
import fennevio.apps.undelete.ui.base.SelectableExpandableAdapter;
import fennevio.apps.undelete.ui.base.UnlockPrompt;
import fennevio.apps.undelete.util.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import tiny.lib.kt.extensions.ActionModeCallback;
import tiny.lib.kt.extensions.ActionModeKt;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.dialogs.AppContext;
import tiny.lib.dialogs.Dialogs.AsyncProgressBuilder;
import tiny.lib.dialogs.Dialogs.ProgressDialogProvider;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.app.ViewBindingsKt;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

public abstract class MessageRestoreFragment extends BaseRestoreSupportFragment implements UnlockPrompt {
    
    /**
     * Decides inbox or outbox. This sets the mark's colour and rotation in bindCell, takes part in
     * the duplicate check, and decides whether export writes an incoming or an outgoing message.
     */
    protected abstract MessageFolder getCellFolder(final ValueSource cell);
    /**
     * Timestamp in milliseconds, as passed to DateUtils. It drives cell and group ordering,
     * duplicate detection and the displayed date.
     */
    protected abstract long getCellDate(final ValueSource cell);
    /**
     * Used only by getCellComparator, as its first sort key.
     */
    protected abstract String getCellName(final ValueSource cell);
    /**
     * Cells whose keys are equal end up in the same group; onCellFound compares keys with equals.
     */
    protected abstract String getGroupKey(final String name);
    /**
     * Feeds both getGroupKey and getDisplayName in onCellFound.
     */
    protected abstract String getCellAddress(final ValueSource cell);
    /**
     * Shown as the row text, and compared as a string in the duplicate check, the comparator and
     * export.
     */
    protected abstract CharSequence getCellSubject(final ValueSource cell);
    
    /**
     * Non-null while the contextual bar is open. onCreateMenu sets it, onDestroy clears it, and
     * onBackPressed and updateActionMode test it.
     */
    private ActionMode actionMode;
    /**
     * State of the select-all toggle: false means the next press selects everything.
     */
    private boolean allSelected;
    
    /**
     * Always true here. A subclass that overrides isGroupingEnabled to return false gets groups
     * truncated to three rows for non-premium users.
     */
    private final boolean groupingEnabled;
    private final int itemLayoutRes;
    private final int childLayoutRes;
    
    public MessageRestoreFragment() {
        groupingEnabled = true;
        itemLayoutRes = R.layout.item_message_group;
        childLayoutRes = R.layout.item_message_child;
    }
    
    protected boolean isGroupingEnabled() {
        return groupingEnabled;
    }
    
    protected int getItemLayoutRes() {
        return itemLayoutRes;
    }
    
    protected int getChildLayoutRes() {
        return childLayoutRes;
    }
    
    /**
     * Overridable hook for the bar's menu. The select-all item is handled in updateActionMode; all
     * other items go to onActionItemClicked.
     */
    protected void inflateActionMenu(final Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.message_restore_action_mode, menu);
    }
    
    /**
     * Keeps the contextual bar in step with the adapter's selected-item count. It opens the bar on
     * the first selection, retitles it while items stay selected, and finishes it once none
     * remain.
     */
    protected void updateActionMode() {
        if (getFsRefMap().getSelectedItems().size() > 0) {
            if (actionMode == null) {
                final BaseActivity activity = getFileSystem();
                // When getFileSystem returns null, no bar starts and actionMode stays null, so the
                // next selection change tries again.
                actionMode = activity != null ? ActionModeKt.startActionMode((AppCompatActivity) activity, new Function1<ActionModeCallback, Unit>() {
                    @Override
                    public Unit invoke(final ActionModeCallback callback) {
                        callback.setOnCreateMenu(new Function2<ActionMode, Menu, Boolean>() {
                            @Override
                            public Boolean invoke(ActionMode actionMode, Menu menu) {
                                // A fresh bar always starts with select-all in its selecting
                                // state.
                                setAllSelected(false);
                                setActionMode(actionMode);
                                actionMode.setTitle(getString(R.string.cab_selected, getFsRefMap().getSelectedItems().size()));
                                inflateActionMenu(menu);
                                return true;
                            }
                        });
                        callback.setOnPrepareMenu(new Function2<ActionMode, Menu, Boolean>() {
                            @Override
                            public Boolean invoke(ActionMode actionMode, Menu menu) {
                                actionMode.setTitle(getString(R.string.cab_selected, getFsRefMap().getSelectedItems().size()));
                                return true;
                            }
                        });
                        // Closing the bar wipes every group's checked flag and position map, as
                        // well as the adapter's selection.
                        callback.setOnDestroy(new Function1<ActionMode, Unit>() {
                            @Override
                            public Unit invoke(final ActionMode actionMode) {
                                setActionMode(null);
                                for (final CellGroup g : getFsRefMap().getGroups()) {
                                    g.setChecked(false);
                                    g.getSelection().clear();
                                }
                                setAllSelected(false);
                                getFsRefMap().clearSelection();
                                return Unit.INSTANCE;
                            }
                        });
                        callback.setOnItemClicked(new Function2<ActionMode, MenuItem, Boolean>() {
                            @Override
                            public Boolean invoke(final ActionMode actionMode, final MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.menu_item_select_all:
                                        // Second press of select-all: clears every group and the
                                        // adapter selection.
                                        if (isAllSelected()) {
                                            for (final CellGroup g : getFsRefMap().getGroups()) {
                                                g.setChecked(false);
                                                g.getSelection().clear();
                                            }
                                            getFsRefMap().clearSelection();
                                        } else {
                                            // Marks each cell under the same 0-based position keys
                                            // that bindCell reads, and adds it to the adapter set.
                                            // For example, a group of three gets {0:true, 1:true,
                                            // 2:true}.
                                            for (final CellGroup g : getFsRefMap().getGroups()) {
                                                g.setChecked(true);
                                                int pos = 0;
                                                for (final ValueSource c : g.getCells()) {
                                                    g.getSelection().put(pos, true);
                                                    getFsRefMap().getSelectedItems().add(c);
                                                    pos++;
                                                }
                                            }
                                            getFsRefMap().notifyDataSetChanged();
                                        }
                                        // Refreshes the count in the title, or finishes the bar
                                        // when the clearing branch left nothing selected.
                                        updateActionMode();
                                        // Flips after each press, so presses alternate between
                                        // selecting and clearing.
                                        setAllSelected(!isAllSelected());
                                        break;
                                    default:
                                        onActionItemClicked(actionMode, menuItem);
                                        break;
                                }
                                return true;
                            }
                        });
                        return Unit.INSTANCE;
                    }
                }) : null;
            } else if (actionMode != null) {
                actionMode.setTitle(getString(R.string.cab_selected, getFsRefMap().getSelectedItems().size()));
            }
        } else if (actionMode != null) {
            // Finishing runs the onDestroy callback set above, which clears the remaining
            // selection state.
            actionMode.finish();
        }
    }
    
    /**
     * Places a found cell into the group with its key, creating the group if none matches. The
     * lookup runs on the calling thread, while the insert and refresh run on the UI thread. get()
     * blocks until that task is done, so the cell is in the list when this method returns.
     */
    @Override
    protected void onCellFound(@NonNull final ValueSource cell) {
        try {
            final String name = getCellAddress(cell);
            final String key = getGroupKey(name);
            final String displayName = getDisplayName(name);
            
            CellGroup found = null;
            final Iterator<CellGroup> iterator = CollectionsKt.asSequence(getFsRefMap().getGroups()).iterator();
            while (iterator.hasNext()) {
                final CellGroup g = iterator.next();
                if (key.equals(g.getKey())) {
                    found = g;
                    break;
                }
            }
            final CellGroup group = found;
            
            TaskKt.runOnUi(this, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // The list size at insert time becomes a new group's id, so groups get ids 0,
                    // 1, 2 and so on in creation order. getGroupId returns this id as the stable
                    // id.
                    addCellToGroup(cell, getFsRefMap().getGroups(), group, getFsRefMap().getGroups().size(), name, key, displayName);
                    getFsRefMap().notifyDataSetChanged();
                    return Unit.INSTANCE;
                }
            }).get();
        } catch (Throwable t) {
            // rethrow never returns; declaring a RuntimeException result lets the call be written
            // as a throw statement. A failure inside the UI task arrives here wrapped in the
            // ExecutionException that Future.get throws.
            throw MessageRestoreFragment.<RuntimeException>rethrow(t);
        }
    }
    
    /**
     * Sorting works on a copy on the UI thread, where the sorted list replaces the adapter's
     * groups. The cell lists inside the groups are sorted in place and their position-keyed
     * selections are carried over to the new positions.
     */
    @Override
    protected void onScanFinished() {
        try {
            final ArrayList<CellGroup> sorted = new ArrayList<>(getFsRefMap().getGroups());
            
            TaskKt.runOnUi(this, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    // Selections are keyed by position, which sorting changes, so each selected
                    // state is first attached to its cell object. Identity keys keep two cells
                    // apart even if equals treats them alike.
                    final Map<ValueSource, Boolean> marks = new IdentityHashMap<>();
                    for (final CellGroup g : sorted) {
                        for (final Map.Entry<Integer, Boolean> e : g.getSelection().entrySet()) {
                            // Position keys beyond the end of the cell list are skipped instead of
                            // causing an index error.
                            if (e.getKey() < g.getCells().size()) {
                                marks.put(g.getCells().get(e.getKey()), e.getValue());
                            }
                        }
                    }
                    sortGroups(sorted);
                    // Rebuilds each map from the new positions. For example, a selected cell that
                    // moved from position 2 to 0 yields {0:true}, and unmarked cells get no entry.
                    for (final CellGroup g : sorted) {
                        g.getSelection().clear();
                        int pos = 0;
                        for (final ValueSource c : g.getCells()) {
                            final Boolean b = marks.get(c);
                            if (b != null) {
                                g.getSelection().put(pos, b);
                            }
                            pos++;
                        }
                    }
                    getFsRefMap().setGroups(sorted);
                    getFsRefMap().notifyDataSetChanged();
                    return Unit.INSTANCE;
                }
            }).get();
        } catch (Throwable t) {
            throw MessageRestoreFragment.<RuntimeException>rethrow(t);
        }
    }
    
    /**
     * Sorts each group's cells oldest first, in place, then sorts the groups newest first by the
     * date of their last and therefore newest cell. Every group needs at least one cell, because
     * last() fails on an empty list. addCellToGroup gives every group it creates one cell.
     */
    protected void sortGroups(final List<CellGroup> groups) {
        for (final CellGroup g : groups) {
            Collections.sort(g.getCells(), new Comparator<ValueSource>() {
                @Override
                public int compare(final ValueSource c1, final ValueSource c2) {
                    return Long.compare(getCellDate(c1), getCellDate(c2));
                }
            });
        }
        Collections.sort(groups, new Comparator<CellGroup>() {
            @Override
            public int compare(CellGroup g1, CellGroup g2) {
                // The arguments are swapped to get descending order: a group whose last cell is at
                // 200 sorts before one at 100.
                return Long.compare(getCellDate(CollectionsKt.last(g2.getCells())), getCellDate(CollectionsKt.last(g1.getCells())));
            }
        });
    }
    
    @Override
    protected Comparator<ValueSource> getCellComparator() {
        return new Comparator<ValueSource>() {
            @Override
            public int compare(final ValueSource lhs, final ValueSource rhs) {
                int cmp = getCellName(lhs).toString().compareTo(getCellName(rhs).toString());
                if (cmp == 0) {
                    cmp = Long.compare(getCellDate(lhs), getCellDate(rhs));
                }
                if (cmp == 0) {
                    cmp = getCellSubject(lhs).toString().compareTo(getCellSubject(rhs).toString());
                }
                return cmp;
            }
        };
    }
    
    /**
     * Returns true only when a new group was created. For an existing group, the cell is appended
     * unless a cell with the same date, subject text and folder is already there, and false is
     * returned either way. pos becomes the new group's id.
     */
    protected boolean addCellToGroup(@NonNull ValueSource cell, @NonNull List<CellGroup> groups,
                                     @Nullable CellGroup group, int pos, @NonNull String name, @NonNull String key, @NonNull String displayName) {
        if (group != null) {
            ValueSource existing = null;
            final Iterator<ValueSource> iterator = CollectionsKt.asSequence(group.getCells()).iterator();
            while (iterator.hasNext()) {
                final ValueSource c = iterator.next();
                if ((getCellDate(c) == getCellDate(cell)) && (getCellSubject(c).toString().equals(getCellSubject(cell).toString())) && (getCellFolder(c) == getCellFolder(cell))) {
                    existing = c;
                    break;
                }
            }
            if (existing == null) {
                group.getCells().add(cell);
            }
            return false;
        } else {
            group = new CellGroup(key, displayName);
            group.setId(pos);
            groups.add(group);
        
            group.getCells().add(cell);
        }
        return true;
    }
    
    /**
     * Starts the export behind a progress dialog. The builder, the formatter and the adapter's
     * live group list go to ExportAction, which receives the dialog's ProgressUpdater through its
     * invoke.
     */
    protected void exportMessages() {
        // One buffer serves every date in the export: ExportCellsAction empties it before each
        // message and reads the result through formatter.toString().
        final StringBuilder builder = new StringBuilder(30);
        final Formatter formatter = new Formatter(builder);
        final List groups = getFsRefMap().getGroups();
        
        AppContext.instance.getStore();
        final AsyncProgressBuilder progressBuilder = new AsyncProgressBuilder();
        progressBuilder.setTitle(R.string.working);
        progressBuilder.setMessage(R.string.exporting_data);
        progressBuilder.setReadyListener(new ExportAction(this, groups, builder, formatter));
        new ProgressDialogProvider(progressBuilder).create();
    }
    
    // Handle presses on the action bar items
    protected void onActionItemClicked(@NonNull ActionMode actionMode, @NonNull MenuItem menuItem) {
        // Only the save item is handled here; a subclass can override this to handle other items.
        switch (menuItem.getItemId()) {
            case R.id.menu_item_save_menu:
                exportMessages();
                break;
            
            default:
                break;
        }
    }
    
    @Override public boolean onBackPressed() {
        // While the bar is open, back only closes it and returns false instead of passing the
        // press to the superclass.
        if (actionMode != null) {
            actionMode.finish();
            return false;
        }
        return super.onBackPressed();
    }
    
    /**
     * Delegates to UnlockPromptHelper with this fragment as host. CellViewHolder calls it for the
     * 'more' row.
     */
    @Override public void showUnlockPrompt(final boolean defaultToUnlocked, final int titleRes, final int textRes, final int okTextRes, final int cancelTextRes, final @NonNull Function0<Unit> onPurchased) {
        UnlockPrompt.UnlockPromptHelper.showPurchasePrompt(MessageRestoreFragment.this, defaultToUnlocked, titleRes, textRes, okTextRes, cancelTextRes, onPurchased);
    }
    
    /**
     * Inbox cells are exported as incoming and drawn with the mark rotated 180 degrees in the
     * inbox colour. OutBox cells are exported as outgoing and drawn unrotated in the outbox
     * colour.
     */
    public enum MessageFolder {
        Inbox,
        OutBox
    }
    
    /**
     * Base holder for group and cell rows; each row layout has a selectCheck checkbox.
     */
    public class SelectableViewHolder extends HitTestViewHolder {
        private final View view;
        
        public final CheckBox getSelectCheck() {
            return selectCheck;
        }
        
        private final CheckBox selectCheck;
        
        public SelectableViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            
            selectCheck = (CheckBox) view.findViewById(R.id.selectCheck);
        }
        
        /**
         * Returns false when the touch lies inside the checkbox. A tap on a group's box then
         * toggles selection instead of expanding or collapsing the group through
         * onCheckCanExpandOrCollapseGroup.
         */
        public final boolean isSwipeable(final int hitX, final int hitY) {
            boolean allow = !isPointInside(selectCheck, hitX, hitY);
            return allow;
        }
    }
    
    public final class GroupViewHolder extends MessageRestoreFragment.SelectableViewHolder {
        /**
         * Supplies the KProperty argument that the delegate's getValue and setValue require.
         */
        private final KProperty[] holderProperties = {
                Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(GroupViewHolder.class), "item", "getItem()Lfahrbot/apps/undelete/ui/base/CellGroup;"))
        };
        
        /**
         * Calling getGroup before the first setGroup throws, because Delegates.notNull has no
         * value yet. bindGroup sets it on every bind.
         */
        private final ReadWriteProperty<Object, CellGroup> group = Delegates.INSTANCE.notNull();
        
        private final TextView titleView;
        private final TextView subtitleView;
        
        public GroupViewHolder(View itemView) {
            super(itemView);
            
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subTitle);
            getSelectCheck().setOnClickListener(new View.OnClickListener() {
                // Checking a group selects every one of its cells under positions 0..n-1 and adds
                // each to the adapter set. Unchecking removes them. The list and the bar are then
                // refreshed.
                @Override public void onClick(final View v) {
                    getGroup().setChecked(getSelectCheck().isChecked());
                    int pos = 0;
                    for (final ValueSource c : getGroup().getCells()) {
                        final boolean sel = getSelectCheck().isChecked();
                        getGroup().getSelection().put(pos++, getSelectCheck().isChecked());
                        if (sel) {
                            getFsRefMap().getSelectedItems().add(c);
                        } else {
                            getFsRefMap().getSelectedItems().remove(c);
                        }
                    }
                    getFsRefMap().notifyDataSetChanged();
                    updateActionMode();
                }
            });
        }
        
        public final TextView getTitleView() {
            return titleView;
        }
        
        public final TextView getSubtitleView() {
            return subtitleView;
        }
        
        public final void setGroup(CellGroup s) {
            group.setValue(this, holderProperties[0], s);
        }
        
        public final CellGroup getGroup() {
            return group.getValue(this, holderProperties[0]);
        }
        
    }
    
    public final class CellViewHolder extends MessageRestoreFragment.SelectableViewHolder {
        
        /**
         * Set by bindCell on every bind; updateCellSelection writes the selection under this
         * position in this group.
         */
        private int position;
        private CellGroup group;
        
        private ValueSource cell;
        
        private final TextView subTitleView;
        private final TextView dateView;
        private final ImageView sideMarkView;
        
        public CellViewHolder(View itemView) {
            super(itemView);
            
            subTitleView = (TextView) itemView.findViewById(R.id.subTitle);
            dateView = (TextView) itemView.findViewById(R.id.date);
            sideMarkView = (ImageView) itemView.findViewById(R.id.sideMark);
            
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A null cell marks the locked 'more' row, so tapping it offers the unlock
                    // purchase instead of selecting.
                    if (getCell() != null) {
                        getSelectCheck().setChecked(!getSelectCheck().isChecked());
                        updateCellSelection();
                    } else {
                        showUnlockPrompt(false, R.string.title_unlock_features, R.string.message_unlock_app_data_features, R.string.buy_now, R.string.no_thanks, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                // Rebinding after the purchase lets the adapter drop the 'more'
                                // row once the premium check passes.
                                getFsRefMap().notifyDataSetChanged();
                                return Unit.INSTANCE;
                            }
                        });
                    }
                }
            });
            
            getSelectCheck().setOnClickListener(new View.OnClickListener() {
                // The widget has already toggled itself, so only the selection maps need updating.
                // The row click above toggles the box by hand first.
                @Override public void onClick(View v) {
                    updateCellSelection();
                }
            });
        }
        
        public final void setCell(ValueSource s) {
            this.cell = s;
        }
        
        public final ValueSource getCell() {
            return cell;
        }
        
        public final void setPosition(int d) {
            this.position = d;
        }
        
        public final void setGroupOf(CellGroup s) {
            this.group = s;
        }
                
        public final TextView getSubTitleView() {
            return subTitleView;
        }
        
        public final TextView getDateView() {
            return dateView;
        }
        
        public final ImageView getSideMarkView() {
            return sideMarkView;
        }
        
        /**
         * Writes the checkbox state into both the group's position map and the adapter selection.
         * setItemSelected presumably fires the selection listener that updates the action mode.
         */
        private void updateCellSelection() {
            final ValueSource cellRef = cell;
            if (cellRef != null) {
                final CellGroup g = group;
                if (g != null) {
                    final boolean sel = getSelectCheck().isChecked();
                    g.getSelection().put(position, sel);
                    getFsRefMap().setItemSelected(cellRef, sel);
                    
                    // the group is checked once every one of its cells is selected
                    if (g.getSelection().size() == g.getCells().size()) {
                        // For example, three cells with {0:true, 1:true, 2:false} count 2, so the
                        // group is unchecked. While some position still has no entry, the group's
                        // flag is left as it was.
                        int count = 0;
                        for (final Map.Entry<Integer, Boolean> next : g.getSelection().entrySet()) {
                            count = next.getValue() ? (count + 1) : count;
                        }
                        g.setChecked(count == g.getCells().size());
                    }
                }
            }
        }
    }
    
    /**
     * Adapter for the expandable list: each group is a header row and its cells are child rows. It
     * holds the group list that the fragment mutates and reads. One StringBuilder/Formatter pair
     * is reused for every date it binds.
     */
    public final class MessageExpandableItemAdapter extends SelectableExpandableAdapter {
        
        private List<CellGroup> groups;
        
        /**
         * Colours are resolved on first use. LazyThreadSafetyMode.NONE takes no lock, so these
         * values must be read from a single thread.
         */
        private final Lazy<Integer> inboxColor = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<Integer>() {
            @Override public Integer invoke() {
                return getResources().getColor(R.color.color_message_incoming);
            }
        });
        private final Lazy<Integer> outboxColor = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<Integer>() {
            @Override public Integer invoke() {
                return getResources().getColor(R.color.color_message_outgoing);
            }
        });
        
        private final StringBuilder builder = new StringBuilder(50);
        private final Formatter formatter = new Formatter(builder);
        
        public MessageExpandableItemAdapter(List<CellGroup> g) {
            groups = g;
            
            // Stable ids come from getGroupId and getChildId, so rows keep their identity across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            return createGroupHolder(parent, viewType);
        }
        
        @Override
        public void onBindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int viewType) {
            bindGroup((GroupViewHolder) holder, groupPosition, viewType);
        }
        
        @Override
        public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupPosition, int childPosition, int viewType) {
            bindCell((CellViewHolder) holder, groupPosition, childPosition, viewType);
        }
        
        @Override
        public boolean onCheckCanExpandOrCollapseGroup(RecyclerView.ViewHolder holder, int groupPosition, int x, int y, boolean expand) {
            return isChildSwipeable((GroupViewHolder) holder, groupPosition, x, y, expand);
        }
        
        @Override
        public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            return createCellHolder(parent, viewType);
        }
        
        public final List<CellGroup> getGroups() {
            return groups;
        }
        
        public final void setGroups(List<CellGroup> g) {
            this.groups = g;
        }
    
        public void bindCell(CellViewHolder holder, int groupPosition, int childPosition, int viewType) {
            // while locked, a group shows only its first items followed by a "more" row
            if (!isGroupingEnabled() && !Preferences.instance.isPremium() && (groups.get(groupPosition).getCells().size() > 2) && (childPosition == (Math.min(3, (groups.get(groupPosition).getCells().size() + 1)) - 1))) {
                // Because the size is above 2, min(3, size + 1) is 3, so this is child position 2.
                // For example, a group of 7 shows two cells followed by this row reading 5 more.
                holder.setCell(null);
                holder.getDateView().setVisibility(View.GONE);
                holder.getSubTitleView().setText(getString(R.string.items_found_more, AppContext.instance.getResources().getQuantityString(R.plurals.items_found_more_quantity, groups.get(groupPosition).getCells().size() - 2, groups.get(groupPosition).getCells().size() - 2)));
                holder.getSelectCheck().setVisibility(View.GONE);
                holder.getSideMarkView().setVisibility(View.GONE);
            } else {
                // Real rows reset every field, because a recycled holder may last have shown the
                // 'more' row, with its views hidden and its cell null.
                final ValueSource cell = groups.get(groupPosition).getCells().get(childPosition);
                holder.getDateView().setVisibility(View.VISIBLE);
                holder.getSelectCheck().setVisibility(View.VISIBLE);
                holder.setCell(cell);
                holder.setGroupOf(groups.get(groupPosition));
                holder.setPosition(childPosition);
                holder.getSideMarkView().setVisibility(View.VISIBLE);
                holder.getSubTitleView().setText(getCellSubject(cell));
                final CheckBox box = holder.getSelectCheck();
                // A position without an entry is shown unchecked.
                final Boolean checked = groups.get(groupPosition).getSelection().get(childPosition);
                box.setChecked(checked != null ? checked : false);
                final long timestamp = getCellDate(cell);
                // The shared builder is cleared first; otherwise the formatter would append this
                // date to the previous row's.
                builder.setLength(0);
                DateUtils.formatDateRange(AppContext.instance, formatter, timestamp, timestamp, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                holder.getDateView().setText(formatter.toString());
                
                switch (getCellFolder(cell)) {
                    case Inbox:
                        ViewCompat.setRotation(holder.getSideMarkView(), 180f);
                        holder.getSideMarkView().setColorFilter(getInboxColor());
                        break;
                    
                    // Any folder not matched above falls through to the outbox styling.
                    default:
                    case OutBox:
                        ViewCompat.setRotation(holder.getSideMarkView(), 0f);
                        holder.getSideMarkView().setColorFilter(getOutboxColor());
                        break;
                }
            }
        }
    
        public void bindGroup(GroupViewHolder holder, int groupPosition, int viewType) {
            holder.setGroup(groups.get(groupPosition));
    
            // The header checkbox mirrors the group's flag, which updateCellSelection and the
            // select-all handlers maintain.
            holder.getSelectCheck().setChecked(groups.get(groupPosition).isChecked());
            holder.getTitleView().setText(groups.get(groupPosition).getDisplayName());
            holder.getSubtitleView().setText(getString(R.string.items_found_group, AppContext.instance.getResources().getQuantityString(R.plurals.items_found_quantity, groups.get(groupPosition).getCells().size(), groups.get(groupPosition).getCells().size())));
        }
    
        public boolean isChildSwipeable(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
            boolean allow = holder.isSwipeable(x, y);
            return allow;
        }
    
        public CellViewHolder createCellHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(getChildLayoutRes(), parent, false);
            return new CellViewHolder(itemView);
        }
    
        public GroupViewHolder createGroupHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(getItemLayoutRes(), parent, false);
            return new GroupViewHolder(itemView);
        }
    
        @Override
        public long getGroupId(int groupPosition) {
            // The id assigned by addCellToGroup, not the current position, so it survives sorting.
            return groups.get(groupPosition).getId();
        }
    
        @Override
        public int getGroupCount() {
            return groups.size();
        }
        
        @Override
        public int getGroupItemViewType(int groupPosition) { return 0; }
    
        @Override
        public int getChildItemViewType(int groupPosition, int childPosition) { return 0; }
    
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            long mKey;
            if ((!isGroupingEnabled() && !Preferences.instance.isPremium()) && (groups.get(groupPosition).getCells().size() > 2) && (childPosition == (Math.min(3, (groups.get(groupPosition).getCells().size() + 1)) - 1))) {
                // stable id of the "more" row
                mKey = 184549360L + groupPosition;
            } else {
                final ValueSource cell = groups.get(groupPosition).getCells().get(childPosition);
                // A real cell's id is its getCount value.
                mKey = cell.getCount();
            }
            return mKey;
        }
    
        @Override
        public int getChildCount(int groupPosition) {
            // A locked group with more than two cells reports 3 children, the last being the
            // 'more' row. Otherwise every cell is a child.
            return ((!isGroupingEnabled()) && (!Preferences.instance.isPremium()) && (groups.get(groupPosition).getCells().size() > 2))
                    ? Math.min(3, groups.get(groupPosition).getCells().size() + 1) : groups.get(groupPosition).getCells().size();
        }
    
        public final int getInboxColor() {
            return inboxColor.getValue().intValue();
        }
        
        public final int getOutboxColor() { return outboxColor.getValue().intValue(); }
    }

    protected final void setActionMode(final ActionMode mActionMode) {
        this.actionMode = mActionMode;
    }
    
    protected final void setAllSelected(final boolean b) {
        this.allSelected = b;
    }
    
    protected final boolean isAllSelected() {
        return allSelected;
    }
    
    /**
     * Delegates.notNull fields: each getter throws until its setter has run, which onViewCreated
     * and setGroups do.
     */
    private final ReadWriteProperty<Object, MessageExpandableItemAdapter> adapter = Delegates.INSTANCE.notNull();
    /**
     * View binding for the list widget, read through propertyDelegates[1].
     */
    private final ReadOnlyProperty<MessageRestoreFragment, SuperRecyclerView> itemsView = ViewBindingsKt.bindView$default(this, null, 1, null);
    private final ReadWriteProperty<Object, RecyclerViewExpandableItemManager> itemManager = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty<Object, RecyclerView.Adapter<?>> wrappedAdapter = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty<Object, LinearLayoutManager> layoutManager = Delegates.INSTANCE.notNull();
    
    /**
     * Returns the adapter. Its groups and selection serve as the fragment's model for scanning,
     * selection and export.
     */
    protected final MessageExpandableItemAdapter getFsRefMap() {
        return adapter.getValue(this, propertyDelegates[0]);
    }
    
    protected final SuperRecyclerView getItemsView() {
        return itemsView.getValue(this, propertyDelegates[1]);
    }
    
    protected final RecyclerViewExpandableItemManager getItemManager() {
        return itemManager.getValue(this, propertyDelegates[2]);
    }
    
    protected final RecyclerView.Adapter<?> getWrappedAdapter() {
        return wrappedAdapter.getValue(this, propertyDelegates[3]);
    }
    
    protected final LinearLayoutManager getLayoutManager() {
        return layoutManager.getValue(this, propertyDelegates[4]);
    }
    
    protected final void setAdapter(final MessageExpandableItemAdapter value) {
        adapter.setValue(this, propertyDelegates[0], value);
    }
    
    protected final void setItemManager(final RecyclerViewExpandableItemManager value) {
        itemManager.setValue(this, propertyDelegates[2], value);
    }
    
    protected final void setWrappedAdapter(final RecyclerView.Adapter<?> value) {
        wrappedAdapter.setValue(this, propertyDelegates[3], value);
    }
    
    protected final void setLayoutManager(final LinearLayoutManager value) {
        layoutManager.setValue(this, propertyDelegates[4], value);
    }
    
    /**
     * KProperty objects passed to the delegates. The getters index into this array, so the order
     * must stay fixed: adapter at 0 through layoutManager at 4.
     */
    private static final KProperty[] propertyDelegates = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageRestoreFragment.class), "adapter", "getAdapter()Lfahrbot/apps/undelete/ui/fragments/restore/MessageRestoreFragment$MessageExpandableItemAdapter;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageRestoreFragment.class), "itemsView", "getItemsView()Lcom/malinskiy/superrecyclerview/SuperRecyclerView;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageRestoreFragment.class), "itemManager", "getItemManager()Lcom/h6ah4i/android/widget/advrecyclerview/expandable/RecyclerViewExpandableItemManager;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageRestoreFragment.class), "wrappedAdapter", "getWrappedAdapter()Landroid/support/v7/widget/RecyclerView$Adapter;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(MessageRestoreFragment.class), "layoutManager", "getLayoutManager()Landroid/support/v7/widget/LinearLayoutManager;"))
    };
    
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    protected final RecyclerView getItemsRecyclerView() {
        final RecyclerView mRecyclerView = getItemsView().getRecyclerView();
        return mRecyclerView;
    }
    
    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        getItemsView().hideProgress();
        
        // The item manager must exist before setGroups, which wraps the adapter through it. The
        // saved state is handed to it here.
        setItemManager(new RecyclerViewExpandableItemManager(savedInstanceState));
        setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        
        getItemsView().setLayoutManager(getLayoutManager());
        getItemsView().hideProgress();
        
        final com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator animator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        getItemsView().getRecyclerView().setItemAnimator(animator);
        // Reads the theme's list divider drawable for the decorator; the typed array is recycled
        // once the drawable has been read.
        final TypedArray styledAttrs = getActivity().obtainStyledAttributes(null, new int[] { android.R.attr.listDivider });
        final Drawable drawable = styledAttrs.getDrawable(0);
        styledAttrs.recycle();
        
        getItemsRecyclerView().setHasFixedSize(false);
        
        getItemsView().addItemDecoration(new com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator(drawable, true));
        getItemManager().attachRecyclerView(getItemsView().getRecyclerView());
        
        setGroups(new ArrayList<CellGroup>());
        // SuperRecyclerView counts the adapter's items to show the list, so it comes after setGroups.
        getItemsView().showRecycler();
    }
    
    /**
     * Builds a new adapter around the given list, wraps it with the item manager for expand and
     * collapse, and installs it. Any earlier adapter, along with its selection, is discarded.
     */
    protected void setGroups(List<CellGroup> groups) {
        setAdapter(new MessageExpandableItemAdapter(groups));
        
        // Runs on each adapter selection change, so the bar's title and visibility follow the
        // selection.
        getFsRefMap().setCallback(new Function1<ValueSource, Unit>() {
            @Override
            public Unit invoke(final ValueSource cell) {
                updateActionMode();
                return Unit.INSTANCE;
            }
        });
        setWrappedAdapter(getItemManager().createWrappedAdapter(getFsRefMap()));
        
        getItemManager().setOnGroupExpandListener(new RecyclerViewExpandableItemManager.OnGroupExpandListener() {
            @Override
            public final void onGroupExpand(final int groupPosition, final boolean fromUser, final Object payload) {
                // Logs expansion events only when debug logging is enabled.
                if (TinyLog.debugEnabled) {
                    LogKt.logInfoFor(MessageRestoreFragment.this, "onExpand: " + groupPosition + ", " + fromUser, null);
                }
            }
        });
        
        getItemsView().setAdapter(getWrappedAdapter());
    }
    
    // rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
