/*
 * Shared zero-argument lambda returning a boxed 0L, used as DriveFileTask's default size, so an
 * upload without a size block is enqueued with length 0.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ZeroSizeSupplier extends Lambda implements Function0 {
    public static final ZeroSizeSupplier INSTANCE = new ZeroSizeSupplier();

    ZeroSizeSupplier() {
        super(0);
    }

    public final long getZero() {
        return 0;
    }

    @Override
    public Object invoke() {
        return Long.valueOf(getZero());
    }
}
