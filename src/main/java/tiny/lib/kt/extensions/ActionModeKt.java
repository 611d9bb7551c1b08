/*
 * Starts a support action mode on an AppCompatActivity, with a callback configured by the given
 * block through ActionModeCallback; it returns whatever startSupportActionMode returns, which is
 * null when no mode starts.
 */
package tiny.lib.kt.extensions;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ActionModeKt
{
    public static final ActionMode startActionMode(AppCompatActivity $receiver, Function1<? super ActionModeCallback, Unit> mode)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        return $receiver.startSupportActionMode((ActionMode.Callback) new ActionModeCallback(mode));
    }
}
