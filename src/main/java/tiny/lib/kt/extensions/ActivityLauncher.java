/*
 * Builds explicit intents for a class, fills them with extras from key/value pairs and can start
 * an activity with them. buildIntent asks IntentFactory for an intent that targets the class and
 * passes the pairs to putExtras. putExtras picks an Intent.putExtra overload from each value's
 * runtime type and throws IllegalStateException for types it cannot store. startActivityWithExtras
 * adds an action to the built intent and starts it from the given context; the class holds no
 * state.
 */
package tiny.lib.kt.extensions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import tiny.lib.misc.embedded.IntentFactory;

import java.io.Serializable;

public final class ActivityLauncher
{
    public static final ActivityLauncher INSTANCE;

    private ActivityLauncher() {
        super();
    }

    /**
     * Throws if IntentFactory returns null; with an empty params array the intent comes back
     * without extras.
     */
    public static final <T> Intent buildIntent(final Context ctx, final Class<? extends T> clazz, final Pair<String, ? extends Object>[] params)
    {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(clazz, "clazz");
        Intrinsics.checkParameterIsNotNull(params, "params");
        final Intent intent = IntentFactory.intentFor(clazz);
        // Zero pairs skip putExtras entirely, but the intent is still null-checked below.
        if (params.length != 0)
        {
            Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
            putExtras(intent, params);
        }
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        return intent;
    }

    public static final void startActivityWithExtras(final Context ctx, final String action, final Class<? extends Activity> activity, final Pair<String, ? extends Object>[] params)
    {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(params, "params");
        // action is not null-checked and goes to setAction as given.
        ctx.startActivity(buildIntent(ctx, activity, params).setAction(action));
    }

    /**
     * Walks the pairs in order, and putExtra overwrites, so a repeated key ends up with the later
     * pair's value. The first matching instanceof branch wins, which makes branch order part of
     * the behaviour: each value is stored under the earliest type it matches.
     */
    private static final void putExtras(final Intent $receiver, final Pair<String, ? extends Object>[] params)
    {
        final Pair<String, ? extends Object>[] array = params;
        for (int length = array.length, i = 0; i < length; ++i)
        {
            final Pair<String, ? extends Object> pair = array[i];
            final Object value = pair.getSecond();
            // Boxed numbers arrive as wrapper objects and are unboxed so the primitive overload is
            // chosen; for example, 5 as an Integer is read back with getIntExtra.
            if (value instanceof Integer)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Integer)value).intValue());
            }
            else if (value instanceof Long)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Long)value).longValue());
            }
            else if (value instanceof CharSequence)
            {
                $receiver.putExtra((String)pair.getFirst(), (CharSequence)value);
            }
            else if (value instanceof String)
            {
                $receiver.putExtra((String)pair.getFirst(), (String)value);
            }
            else if (value instanceof Float)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Float)value).floatValue());
            }
            else if (value instanceof Double)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Double)value).doubleValue());
            }
            else if (value instanceof Character)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Character)value).charValue());
            }
            else if (value instanceof Short)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Short)value).shortValue());
            }
            else if (value instanceof Boolean)
            {
                $receiver.putExtra((String)pair.getFirst(), ((Boolean)value).booleanValue());
            }
            else if (value instanceof Parcelable[])
            {
                // Parcelable arrays are matched before the Serializable branch below; Java arrays
                // are Serializable, so swapping the order would store them as Serializable rather
                // than as a typed Parcelable array.
                $receiver.putExtra((String)pair.getFirst(), (Parcelable[])value);
            }
            else if (value instanceof Serializable)
            {
                // This test comes before Bundle and Parcelable, so an object that is both
                // Serializable and Parcelable is stored as Serializable.
                $receiver.putExtra((String)pair.getFirst(), (Serializable)value);
            }
            else if (value instanceof Bundle)
            {
                $receiver.putExtra((String)pair.getFirst(), (Bundle)value);
            }
            else if (value instanceof Parcelable)
            {
                $receiver.putExtra((String)pair.getFirst(), (Parcelable)value);
            }
            else if (value instanceof Object[])
            {
                // CharSequence and String arrays go in as Serializable, Parcelable arrays as
                // Parcelable arrays; arrays of any other element type are rejected.
                if ((Object[])value instanceof CharSequence[])
                {
                    $receiver.putExtra((String)pair.getFirst(), (Serializable)value);
                }
                else if ((Object[])value instanceof String[])
                {
                    $receiver.putExtra((String)pair.getFirst(), (Serializable)value);
                }
                else
                {
                    if (!((Object[])value instanceof Parcelable[]))
                    {
                        throw new IllegalStateException("Intent extra " + (String)pair.getFirst() + " has wrong type " + ((Object[])value).getClass().getName());
                    }
                    $receiver.putExtra((String)pair.getFirst(), (Parcelable[])value);
                }
            }
            else if (value instanceof int[])
            {
                $receiver.putExtra((String)pair.getFirst(), (int[])value);
            }
            else if (value instanceof long[])
            {
                $receiver.putExtra((String)pair.getFirst(), (long[])value);
            }
            else if (value instanceof float[])
            {
                $receiver.putExtra((String)pair.getFirst(), (float[])value);
            }
            else if (value instanceof double[])
            {
                $receiver.putExtra((String)pair.getFirst(), (double[])value);
            }
            else if (value instanceof char[])
            {
                $receiver.putExtra((String)pair.getFirst(), (char[])value);
            }
            else if (value instanceof short[])
            {
                $receiver.putExtra((String)pair.getFirst(), (short[])value);
            }
            else
            {
                if (!(value instanceof boolean[]))
                {
                    // A null value matches no instanceof test and reaches this branch, where
                    // value.getClass() throws NullPointerException while the message is being
                    // built.
                    throw new IllegalStateException("Intent extra " + (String)pair.getFirst() + " has wrong type " + value.getClass().getName());
                }
                $receiver.putExtra((String)pair.getFirst(), (boolean[])value);
            }
        }
    }

    static
    {
        INSTANCE = new ActivityLauncher();
    }
}
