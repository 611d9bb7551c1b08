/*
 * Two small helpers: a write-permission check on a file path and a WeakReference factory.
 */
package tiny.lib.kt.extensions;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FileKt
{
    /**
     * Проверяет весь путь к файлу на наличие директорий с доступом на запись
     */
    public static final boolean canWriteThroughParents(final File $receiver)
    {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        File file = $receiver;
        while (file != null)
        {
            // The nearest existing ancestor decides: for /a/b/c.txt where only /a exists, the
            // result is /a's canWrite().
            if (file.exists()) return file.canWrite();
            file = file.getParentFile();
        }
        // Reached when no level of the path exists, for example a relative name whose parent is
        // null.
        return false;
    }

    public static final <T> WeakReference<T> weakRef(final T ref)
    {
        return new WeakReference<>(ref);
    }
}
