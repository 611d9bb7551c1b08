/*
 * Collects optional callbacks for start, cancel, an integer error code and a Google Drive File
 * becoming ready, so a caller sets only the ones it needs. Every field starts as a shared no-op
 * lambda, setters replace them and the code running the operation reads them back through the
 * getters. DriveFolderTask extends it with a stream source.
 */
package fennevio.apps.undelete.util;

import com.google.api.services.drive.model.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class DriveBatchTask {
    /**
     * The defaults are stateless singletons, so an unset callback can be invoked without a null
     * check.
     */
    private Function0<Unit> onCancel = NoOpFileCancelAction.INSTANCE;
    private Function1<? super Integer, Unit> onError = NoOpErrorHandler.INSTANCE;
    private Function1<? super File, Unit> onFileReady = NoOpFileConsumer.INSTANCE;

    /** Told when the list or create request starts; a no-op unless set. */
    private Function0<Unit> onStart = NoOpFileCancelAction.INSTANCE;

    public final Function0<Unit> getOnStart() {
        return this.onStart;
    }

    public final void setOnStart(Function0<Unit> block) {
        // A null block is rejected by throwing, which keeps each callback field non-null.
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onStart = block;
    }

    public final Function0<Unit> getOnCancel() {
        return this.onCancel;
    }

    public final Function1<File, Unit> getOnFileReady() {
        // The cast narrows the wildcard type; a block that accepts a supertype of File still
        // accepts any File passed here.
        return (Function1<File, Unit>) this.onFileReady;
    }

    public final Function1<Integer, Unit> getOnError() {
        return (Function1<Integer, Unit>) this.onError;
    }

    public final void setOnFileReady(Function1<? super File, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onFileReady = block;
    }

    public final void setOnError(Function1<? super Integer, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onError = block;
    }

    public final void setOnCancel(Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onCancel = block;
    }
}
