/*
 * Turns a class into an Intent that carries an action, and an Intent into a PendingIntent for an
 * activity or a service. Each public method has a synthetic twin that takes a bit mask and a
 * trailing object. The mask marks which parameters were omitted so that their defaults are filled
 * in. A non-null trailing object is refused with UnsupportedOperationException.
 */
package tiny.lib.kt.extensions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.embedded.IntentFactory;

public final class IntentKt
{
    /**
     * Создаёт Android [Intent] для класса и задаёт ему action
     */
    public static /* synthetic */ Intent asIntent(final Class $receiver, final String action, final int flags, final Object o)
    {
        if (o != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: asIntent");
        // The parameter named flags is the mask here: bit 0x1 set means action was omitted, which
        // gives a null action.
        return asIntent($receiver, (flags & 0x1) != 0x0 ? null : action);
    }

    public static final <T extends Context> Intent asIntent(final Class<T> $receiver, final String action)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        final Intent intent = IntentFactory.intentFor($receiver).setAction(action);
        Intrinsics.checkExpressionValueIsNotNull(intent, "IntentUtils.getIntent(this).setAction(action)");
        return intent;
    }

    public static /* synthetic */ PendingIntent asPendingActivity(final android.content.Intent $receiver, final int requestCode, final int flags, final Context ctx, final int mask, final Object o)
    {
        if (o != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: asPendingActivity");
        // Mask bits pick defaults: 0x1 gives requestCode 0, 0x2 gives flags 134217728 and 0x4
        // gives the application context from AppContext. For mask 0x5 the caller's flags are kept,
        // requestCode becomes 0 and ctx becomes the app context.
        return asPendingActivity($receiver, (mask & 0x1) != 0x0 ? 0 : requestCode, (mask & 0x2) != 0x0 ? 134217728 : flags, (mask & 0x4) != 0x0 ? AppContext.getContext() : ctx);
    }

    public static final PendingIntent asPendingActivity(final android.content.Intent $receiver, final int requestCode, final int flags, final Context ctx)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        final PendingIntent activity = PendingIntent.getActivity(ctx, requestCode, $receiver, flags);
        // A null result from PendingIntent.getActivity becomes a NullPointerException, so callers
        // get either a PendingIntent or an exception.
        if (activity == null) Intrinsics.throwNpe();
        return activity;
    }

    public static /* synthetic */ PendingIntent asPendingService(final android.content.Intent $receiver, final int requestCode, final int flags, final Context ctx, final int mask, final Object o)
    {
        if (o != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: asPendingService");
        // Same mask bits and defaults as asPendingActivity.
        return asPendingService($receiver, (mask & 0x1) != 0x0 ? 0 : requestCode, (mask & 0x2) != 0x0 ? 134217728 : flags, (mask & 0x4) != 0x0 ? AppContext.getContext() : ctx);
    }

    public static final PendingIntent asPendingService(final android.content.Intent $receiver, final int requestCode, final int flags, final Context ctx)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        final PendingIntent service = PendingIntent.getService(ctx, requestCode, $receiver, flags);
        if (service == null) Intrinsics.throwNpe();
        return service;
    }
}
