package tiny.lib.kt.extensions;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import tiny.lib.dialogs.ThreadPools;
import tiny.lib.misc.InstanceFactory;

public final class TaskKt
{
    /**
     * Runs the block on the executor (null: the shared cached pool), handing it a WeakContextTask
     * over the receiver, so the work does not keep an activity or fragment alive; the block goes
     * back to the UI thread through WeakContextTask.runWithContext.
     */
    public static final <T> Future<Object> runAsync(final T $receiver, final ExecutorService executor, final Function1<? super WeakContextTask<T>, ?> block)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(block, "block");
        // The task only ever holds the receiver weakly, from the calling thread onward.
        final WeakContextTask<T> task = new WeakContextTask<T>(new WeakReference<T>($receiver));
        final ExecutorService service = executor != null ? executor : ThreadPools.instance.getCached();
        return service.submit(new Callable<Object>()
        {
            @Override
            public Object call()
            {
                return block.invoke(task);
            }
        });
    }

    /**
     * Mask bit 0x1 leaves the executor out, so the shared cached pool runs the block.
     */
    public static /* synthetic */ Future<Object> runAsync$default(final Object $receiver, final ExecutorService executor, final Function1 block, final int mask, final Object o)
    {
        // A non-null last argument marks a super call with defaults, which this target cannot run.
        if (o != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: runAsync");
        return runAsync($receiver, (mask & 0x1) != 0x0 ? null : executor, block);
    }

    /**
     * Runs the block on the UI thread: at once when called there, else posted. The future gives
     * the block's result, or throws what the block threw.
     */
    public static final <R> Future<R> runOnUi(final Object $receiver, final Function0<? extends R> block)
    {
        Intrinsics.checkParameterIsNotNull(block, "block");
        final FutureTask<R> future = new FutureTask<R>(new Callable<R>()
        {
            @Override
            public R call()
            {
                return block.invoke();
            }
        });
        // On the UI thread the block runs at once, so the returned future is already done and
        // get() does not wait.
        if (InstanceFactory.isUiThread())
        {
            // FutureTask.run keeps what the block throws; get() rethrows it as ExecutionException.
            future.run();
        }
        else
        {
            // Posted as a FutureTask, so an exception from the block stays in the future instead
            // of reaching the UI thread's loop.
            InstanceFactory.post(future);
        }
        return future;
    }
}
