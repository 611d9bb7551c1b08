/*
 * Extends the batch callbacks with a stream supplier, whose default yields null until
 * setStreamProvider replaces it; the setter rejects a null block.
 */
package fennevio.apps.undelete.util;

import java.io.InputStream;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DriveFolderTask extends DriveBatchTask {
    private Function0<? extends InputStream> streamProvider = NullStreamSupplier.INSTANCE;

    public final Function0<InputStream> getStreamProvider() {
        return (Function0<InputStream>) this.streamProvider;
    }

    public final void setStreamProvider(Function0<? extends InputStream> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.streamProvider = block;
    }
}
