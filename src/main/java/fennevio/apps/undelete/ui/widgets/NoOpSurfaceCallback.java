/*
 * Default one-argument Kotlin callback for ExVideoView's surfaceCallback. It accepts a
 * SurfaceHolder and does nothing with it; INSTANCE is the shared object.
 */
package fennevio.apps.undelete.ui.widgets;

import android.view.SurfaceHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NoOpSurfaceCallback extends Lambda<Unit> implements Function1<Object, Unit> {
    public static final NoOpSurfaceCallback INSTANCE;

    @Override
    public Unit invoke(Object o) {
        // The argument is cast to SurfaceHolder; a null holder throws in acceptSurface.
        acceptSurface((SurfaceHolder) o);
        return Unit.INSTANCE;
    }

    public final void acceptSurface(SurfaceHolder holder) {
        Intrinsics.checkParameterIsNotNull(holder, "it");
    }

    static {
        INSTANCE = new NoOpSurfaceCallback();
    }

    NoOpSurfaceCallback() {
        super(1);
    }
}
