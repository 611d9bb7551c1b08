package tiny.lib.kt.extensions;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import tiny.lib.dialogs.Helpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

/**
 * Handed to work running on a background pool: runWithContext brings a block back to the UI
 * thread against the weakly held activity or fragment, so the task does not keep it alive.
 */
public final class WeakContextTask<T> implements WeakContextHolder<T>
{
    private final WeakReference<T> contextRef;

    @Override
    public WeakReference<T> getContextRef()
    {
        return contextRef;
    }

    public boolean isContextAlive()
    {
        return WeakContextHolder.ContextLiveness.isAlive(this);
    }

    /**
     * Runs the block on the UI thread with the context. The returned future yields null when the
     * context was dead or collected, or when the block itself returned null.
     */
    public final Future<Object> runWithContext(final Function1<? super T, ?> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");

        // Выполняет блок, только пока контекст жив; иначе возвращает null
        final class ContextBlock extends Lambda<Object> implements Function0<Object>
        {
            @Override
            public final Object invoke()
            {
                final Object none = null;
                Object result;
                // Liveness is checked on the UI thread when the block runs, not at submission.
                if (WeakContextTask.this.isContextAlive())
                {
                    final T value = WeakContextTask.this.getContextRef().get();
                    result = none;
                    // Re-reads the reference, because it can be cleared between the liveness check
                    // and this point.
                    if (value != null)
                    {
                        final Object blockResult;
                        if (null != (blockResult = block.invoke(value)))
                        {
                            result = blockResult;
                        }
                        else
                        {
                            result = none;
                        }
                    }
                }
                else
                {
                    result = none;
                }
                return result;
            }

            ContextBlock()
            {
                super(0);
            }
        }
        return Helpers.instance.getThreads().submitUi(new ContextBlock());
    }

    public WeakContextTask(final WeakReference<T> ctx)
    {
        super();
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        this.contextRef = ctx;
    }
}
