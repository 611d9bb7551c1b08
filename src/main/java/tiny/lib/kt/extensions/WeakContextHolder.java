/*
 * Describes an object that holds its activity or fragment through a WeakReference, and provides a
 * liveness test for that referent.
 */
package tiny.lib.kt.extensions;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public interface WeakContextHolder<T>
{
    WeakReference<T> getContextRef();

    public static final class ContextLiveness
    {
        public static boolean isAlive(final WeakContextHolder $receiver)
        {
            // getContextRef() must return a non-null reference; only its referent may be gone.
            final Object value = $receiver.getContextRef().get();
            boolean b;
            if (value != null)
            {
                if (value instanceof Activity)
                {
                    b = !((Activity)value).isFinishing();
                }
                else
                {
                    // A support Fragment counts as alive when it has an activity and is added; any
                    // other non-null object counts as alive.
                    b = (!(value instanceof Fragment) || (((Fragment)value).getActivity() != null && ((Fragment)value).isAdded()));
                }
            }
            else
            {
                // A collected referent counts as dead.
                b = false;
            }
            return b;
        }
    }
}
