/*
 * Thin wrappers over TinyLog that log one value formatted with "%s" and add a throwable when one
 * is given. Of the tag-taking methods, logInfo writes through TinyLog's debug methods, logWarning
 * through the warn methods and logDebug through the error methods. The For variants use the
 * receiver's simple class name as the tag. They first check the matching TinyLog flag, so the name
 * lookup and formatting are skipped when that level is off.
 */
package tiny.lib.kt.extensions;

import kotlin.jvm.internal.Intrinsics;
import tiny.lib.log.TinyLog;

public final class LogKt
{
    public static final void logInfo(final String tag, final Object value, final Throwable t)
    {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        if (t != null)
        {
            // value is wrapped as the single format argument, so a null value prints as null.
            TinyLog.debugWithException(tag, "%s", t, new Object[] { value });
        }
        else
        {
            TinyLog.debugWithArgs(tag, "%s", new Object[] { value });
        }
    }

    public static final void logWarning(final String tag, final Object value, final Throwable t)
    {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        if (t != null)
        {
            TinyLog.warnWithArgThrowable(tag, "%s", t, new Object[] { value });
        }
        else
        {
            TinyLog.warnWithArgs(tag, "%s", new Object[] { value });
        }
    }

    public static final void logDebug(final String tag, final Object value, final Throwable t)
    {
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        if (t != null)
        {
            TinyLog.errorWithArgThrowableFormatted(tag, "%s", t, new Object[] { value });
        }
        else
        {
            TinyLog.errorWithArgs(tag, "%s", new Object[] { value });
        }
    }

    public static final void logInfoFor(final Object $receiver, final Object value, final Throwable t)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        // debugEnabled is the gate here because logInfo writes at debug level.
        if (TinyLog.debugEnabled)
        {
            final String simpleName = $receiver.getClass().getSimpleName();
            Intrinsics.checkExpressionValueIsNotNull(simpleName, "this.javaClass.simpleName");
            logInfo(simpleName, value, t);
        }
    }

    /**
     * Вызов logWarningForClass с аргументом t по умолчанию
     */
    public static /* synthetic */ void logWarningFor(final Object $receiver, final Object value, final Throwable t, final int mask, final Object o)
    {
        if (o != null) throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: LogW");
        // Only bit 0x2 is tested: the throwable is the only parameter with a default, and when it
        // is omitted it becomes null.
        logWarningForClass($receiver, value, (mask & 0x2) != 0x0 ? null : t);
    }

    public static final void logWarningForClass(final Object $receiver, final Object value, final Throwable t)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        if (TinyLog.warnEnabled)
        {
            final String simpleName = $receiver.getClass().getSimpleName();
            Intrinsics.checkExpressionValueIsNotNull(simpleName, "this.javaClass.simpleName");
            logWarning(simpleName, value, t);
        }
    }

    public static final void logDebugFor(final Object $receiver, final Object value, final Throwable t)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        // errorEnabled is the gate here because logDebug writes through TinyLog's error methods.
        if (TinyLog.errorEnabled)
        {
            final String simpleName = $receiver.getClass().getSimpleName();
            Intrinsics.checkExpressionValueIsNotNull(simpleName, "this.javaClass.simpleName");
            logDebug(simpleName, value, t);
        }
    }
}
