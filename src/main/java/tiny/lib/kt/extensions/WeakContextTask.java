package tiny.lib.kt.extensions;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import tiny.lib.kt.extensions.helpers.Helpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

/**
 * Runs work on a background pool against a weakly held activity or fragment so the task does not
 * keep it alive.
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
     * The returned future yields null when the context was dead or collected, or when the block
     * itself returned null.
     */
    public final Future<Object> runWithContext(final Function1<? super T, ?> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");

        // Выполняет блок, только пока контекст жив; иначе возвращает null
        final class ContextBlock extends Lambda implements Function0<Object>
        {
            @Override
            public final Object invoke()
            {
                final Object none = null;
                Object result;
                // Liveness is checked on the worker thread when the task runs, not at submission;
                // the context can still die while the block runs.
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
        return Helpers.INSTANCE.getThreads().submit(new ContextBlock());
    }

    public WeakContextTask(final WeakReference<T> ctx)
    {
        super();
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        this.contextRef = ctx;
    }
}
