/*
 * Shared two-argument lambda used as DriveFileTask's default progress listener; FileUploadHelper
 * forwards the two long progress values to it, and both are unboxed and ignored.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

final class NoOpProgressListener extends Lambda implements Function2 {
    public static final NoOpProgressListener INSTANCE = new NoOpProgressListener();

    NoOpProgressListener() {
        super(2);
    }

    public final void report(long j, long j2) {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        report(((Number) obj).longValue(), ((Number) obj2).longValue());
        return Unit.INSTANCE;
    }
}
