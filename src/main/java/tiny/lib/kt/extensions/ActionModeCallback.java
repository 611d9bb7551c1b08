/*
 * Implements the support-library action mode callback by passing each of its four callbacks to a
 * replaceable function held in a field. The constructor first fills every field with a default:
 * true for the three boolean callbacks and nothing for destroy. It then runs the caller's init
 * block on the new object, so setters called inside init replace those defaults before the
 * callback reaches an action mode. Setters still work later, because each callback reads its field
 * at call time.
 */
package tiny.lib.kt.extensions;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("unchecked")
public final class ActionModeCallback implements ActionMode.Callback
{
    private Function2<? super ActionMode, ? super MenuItem, Boolean> onItemClickedBlock;
    private Function2<? super ActionMode, ? super Menu, Boolean> onCreateMenuBlock;
    private Function1<? super ActionMode, Unit> onDestroyBlock;
    private Function2<? super ActionMode, ? super Menu, Boolean> onPrepareMenuBlock;

    public ActionModeCallback(Function1<? super ActionModeCallback, Unit> init)
    {
        super();
        Intrinsics.checkParameterIsNotNull(init, "init");
        onItemClickedBlock = (Function2) DefaultItemClickBlock.INSTANCE;
        onCreateMenuBlock = (Function2) DefaultCreateMenuBlock.INSTANCE;
        onDestroyBlock = (Function1) DefaultDestroyBlock.INSTANCE;
        onPrepareMenuBlock = (Function2) DefaultPrepareMenuBlock.INSTANCE;
        // Runs last so that setters called by init overwrite the defaults assigned just above;
        // reordering would silently discard the caller's handlers.
        init.invoke(this);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        Intrinsics.checkParameterIsNotNull(item, "item");
        // The block's Boolean is unboxed here; true tells the action mode the click was handled.
        return this.onItemClickedBlock.invoke(mode, item).booleanValue();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        // A false result from the create block makes the action mode abort instead of starting.
        return this.onCreateMenuBlock.invoke(mode, menu).booleanValue();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        this.onDestroyBlock.invoke(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        return this.onPrepareMenuBlock.invoke(mode, menu).booleanValue();
    }

    /**
     * Each setter rejects null, so a field always holds a callable block.
     */
    public final void setOnItemClicked(Function2<? super ActionMode, ? super MenuItem, Boolean> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");
        onItemClickedBlock = block;
    }

    public final void setOnCreateMenu(Function2<? super ActionMode, ? super Menu, Boolean> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");
        onCreateMenuBlock = block;
    }

    public final void setOnDestroy(Function1<? super ActionMode, Unit> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");
        onDestroyBlock = block;
    }

    public final void setOnPrepareMenu(Function2<? super ActionMode, ? super Menu, Boolean> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");
        onPrepareMenuBlock = block;
    }
}
