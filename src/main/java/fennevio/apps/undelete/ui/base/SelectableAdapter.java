/*
 * Tracks selected items for a RecyclerView adapter. Each change updates the set, passes the item
 * to a replaceable callback, then rebinds every row through notifyDataSetChanged.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v7.widget.RecyclerView;

import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class SelectableAdapter<V, P extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<P> {
    private final HashSet<V> selectedItems = new HashSet<V>();
    private Function1<? super V, Unit> callback = NoOpCallback.INSTANCE;

    /**
     * Returns the live set, not a copy, so editing it directly skips both the callback and the
     * refresh.
     */
    public final HashSet<V> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Must not be null, because setItemSelected invokes it unconditionally.
     */
    public final void setCallback(Function1<? super V, Unit> callback) {
        this.callback = callback;
    }

    public void setItemSelected(V item, boolean selected) {
      if(selected) selectedItems.add(item);
      else selectedItems.remove(item);
      callback.invoke(item);
      notifyDataSetChanged();
   }

    public boolean isItemSelected(V item) {
        return selectedItems.contains(item);
    }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public final void toggleSelection(V item) {
       boolean wasSelected = isItemSelected(item);
       setItemSelected(item, !wasSelected);
   }
}
