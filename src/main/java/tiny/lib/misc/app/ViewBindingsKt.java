/*
 * Builds view-lookup property delegates for a delegate host: each call creates a ViewDelegate for
 * an optional resource path and adds it to the host's delegate list before returning it, so the
 * host keeps a reference to every delegate it hands out.
 */
package tiny.lib.misc.app;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadOnlyProperty;

import tiny.lib.misc.app.binding.BindingDelegates;

public final class ViewBindingsKt {

    /**
     * Bit 0 of i marks viewId as omitted, so it becomes null and the delegate later falls back to
     * "R.id." plus the property name; a non-null obj is rejected.
     */
    public static ReadOnlyProperty bindView$default(BindingDelegates.DelegateHost delegateHost, String str, int i, Object obj) {
        if (obj != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: bindView");
        }
        if ((i & 1) != 0) {
            str = (String) null;
        }
        return ViewBindingsKt.bindView(delegateHost, str);
    }

    public static final <R, T extends View> ReadOnlyProperty<R, T> bindView(BindingDelegates.DelegateHost receiver, String viewId) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        BindingDelegates.ViewDelegate viewDelegate = new BindingDelegates.ViewDelegate(viewId);
        receiver.getDelegates().add((BindingDelegates.ViewDelegate<?, ?>) viewDelegate);
        return (ReadOnlyProperty) viewDelegate;
    }
}
