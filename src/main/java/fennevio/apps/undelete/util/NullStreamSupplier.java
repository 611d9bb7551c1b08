/*
 * Shared zero-argument lambda returning null, used as DriveFolderTask's stream supplier until
 * setStreamProvider replaces it.
 */
package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NullStreamSupplier extends Lambda implements Function0 {
    public static final NullStreamSupplier INSTANCE = new NullStreamSupplier();

    NullStreamSupplier() {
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
