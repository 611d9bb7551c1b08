/*
 * Shared default stream provider of DriveFileTask that always yields null, which FileUploadHelper
 * tolerates by skipping the close.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NullStreamProvider extends Lambda implements Function0 {
    public static final NullStreamProvider INSTANCE = new NullStreamProvider();

    NullStreamProvider() {
        super(0);
    }

    public final Void getNull() {
        return null;
    }

    @Override
    public Object invoke() {
        return getNull();
    }
}
