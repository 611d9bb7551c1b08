/*
 * Keeps the same selection bookkeeping as SelectableAdapter, but over an expandable group/child
 * adapter. The set holds items of type V, and each change notifies a replaceable callback and
 * refreshes the whole adapter.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public abstract class SelectableExpandableAdapter<V, P extends RecyclerView.ViewHolder, C extends RecyclerView.ViewHolder> extends AbstractExpandableItemAdapter<P, C> {

    private final HashSet<V> selectedItems = new HashSet<V>();
    private Function1<? super V, Unit> callback = NoOpExpandableCallback.INSTANCE;

    public final HashSet<V> getSelectedItems() {
        return selectedItems;
    }

      public final void setCallback(Function1<? super V, Unit> callback) {
         this.callback = callback;
      }

    /**
     * Selecting an item already in the set, or deselecting one that is absent, still invokes the
     * callback and refreshes the adapter.
     */
    public void setItemSelected(V item, boolean selected) {
      if(selected) selectedItems.add(item);
      else selectedItems.remove(item);
      callback.invoke(item);
      notifyDataSetChanged();
   }

    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }
}
