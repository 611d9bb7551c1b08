/*
 * Holds the lifecycle callbacks of a single transfer, each starting as a shared no-op and replaced
 * through its null-checked setter. FileUploadHelper reads start, complete and error back from a
 * DriveFileTask subclass as the Dropbox upload reports them.
 */
package fennevio.apps.undelete.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public class TransferCallbacks {
    /**
     * Cancel and start share one no-op instance, so invoking either default has the same empty
     * effect.
     */
    private Function0<Unit> onCancel = NoOpCancelAction.INSTANCE;
    private Function0<Unit> onComplete = NoOpCompleteAction.INSTANCE;
    /**
     * Receives an integer code, which FileUploadHelper takes from the upload listener or sets to
     * -13 when enqueueing throws.
     */
    private Function1<? super Integer, Unit> onError = NoOpIntHandler.INSTANCE;

    /** Told when the transfer starts. */
    private Function0<Unit> onStart = NoOpCancelAction.INSTANCE;

    public final Function0<Unit> getOnStart() {
        return this.onStart;
    }

    public final void setOnStart(Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onStart = block;
    }

    public final Function0<Unit> getOnCancel() {
        return this.onCancel;
    }

    public final Function0<Unit> getOnComplete() {
        return this.onComplete;
    }

    public final Function1<Integer, Unit> getOnError() {
        return (Function1<Integer, Unit>) this.onError;
    }

    public final void setOnCancel(Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onCancel = block;
    }

    public final void setOnComplete(Function0<Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onComplete = block;
    }

    public final void setOnError(Function1<? super Integer, Unit> block) {
        Intrinsics.checkParameterIsNotNull(block, "block");
        this.onError = block;
    }
}
