package fennevio.apps.undelete.ui.widgets;

import android.view.SurfaceHolder;

import c.e.a.b_2;
import c.e.b.l;
import c.e.b.m;

/**
 * Shared default surface callback that accepts the holder and does nothing with it.
 */
final class NoOpSurfaceCallback extends m implements b_2 {
    public static final NoOpSurfaceCallback INSTANCE;

    @Override
    public Object a(Object o) {
        acceptSurface((SurfaceHolder) o);
        return c.m.a;
    }

    public final void acceptSurface(SurfaceHolder holder) {
        l.b(holder, "it");
    }

    static {
        INSTANCE = new NoOpSurfaceCallback();
    }

    NoOpSurfaceCallback() {
        super(1);
    }
}
