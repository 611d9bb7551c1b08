/*
 * Runs each subclass's analyzeDeep on a shared thread pool and gives up after 30 seconds.
 * validateData is final, so every subclass gets the same handling. Exceptions thrown by the
 * analysis are logged and count as a rejection. An analysis that overruns is cancelled and
 * reported to the caller as AnalysisTimeoutException.
 */
package fennevio.apps.undelete.storage.deep.analyzers;

import android.content.Context;
import android.os.SystemClock;

import fennevio.apps.undelete.storage.FileObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tiny.lib.log.TinyLog;

public abstract class TimeoutFileAnalyzer extends FileAnalyzer
{
    public static class AnalysisTimeoutException extends RuntimeException
    {
    }

    /**
     * A single cached pool serves all instances of every subclass; it creates threads as needed
     * and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public TimeoutFileAnalyzer(final Context context)
    {
        super(context);
    }

    @Override
    public final boolean validateData(final FileObject target, final byte[] buffer, final int length) throws Exception
    {
        Future<Boolean> future;
        future = executor.submit(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // This measures thread CPU time, not wall-clock time, so the logged duration can
                // be shorter than the wait the caller sees.
                final long time = SystemClock.currentThreadTimeMillis();
                boolean result;
                try
                {
                    result = analyzeDeep(target, buffer, length);
                } catch (Throwable t)
                {
                    TinyLog.warnWithArgThrowable("LoopAwareAnalyzer", "call()", t);
                    result = false;
                }
                TinyLog.debugWithArgs("LoopAwareAnalyzer", "scan took %s ms", SystemClock.currentThreadTimeMillis() - time);
                return result;
            }
        });
        try
        {
            final Boolean result = future.get(30, TimeUnit.SECONDS);
            return result != null && result;
        } catch (TimeoutException e)
        {
            try
            {
                // cancel(true) interrupts the worker thread, and the exception below is thrown
                // whether or not cancelling succeeded.
                future.cancel(true);
            } catch (Exception ignore) {}
            throw new AnalysisTimeoutException();
        }
    }

    protected abstract boolean analyzeDeep(FileObject target, byte[] buffer, int length) throws Exception;
}
