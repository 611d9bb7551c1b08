/*
 * Describes one upload for FileUploadHelper: besides the start, complete and error callbacks
 * inherited from TransferCallbacks, it supplies the stream to send, its length and a listener for
 * the two long progress values the Dropbox upload reports.
 */
package fennevio.apps.undelete.util;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class DriveFileTask extends TransferCallbacks {
    /**
     * The default provider returns null; FileUploadHelper then passes null to the upload and skips
     * closing it.
     */
    private Function0<? extends InputStream> streamProvider = NullStreamProvider.INSTANCE;
    private Function2<? super Long, ? super Long, Unit> onProgress = NoOpProgressListener.INSTANCE;
    /**
     * Read once, right after the configuring block runs, and unboxed to a long for the upload.
     */
    private Function0<Long> size = ZeroSizeSupplier.INSTANCE;

    public final Function0<InputStream> getStreamProvider() {
        return (Function0<InputStream>) this.streamProvider;
    }

    public final Function2<Long, Long, Unit> getOnProgress() {
        return (Function2<Long, Long, Unit>) this.onProgress;
    }

    public final Function0<Long> getSize() {
        return this.size;
    }

    public final void setStreamProvider(Function0<? extends InputStream> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.streamProvider = block;
    }

    public final void setSize(Function0<Long> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.size = block;
    }
}
