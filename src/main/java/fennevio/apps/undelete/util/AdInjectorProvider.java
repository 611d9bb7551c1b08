package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tiny.lib.ads.AdInjector;

/**
 * Lazy initializer for the ad injector; it resolves the binding on first access rather than at
 * class load.
 */
public final class AdInjectorProvider extends Lambda implements Function0<AdInjector> {
    public static final AdInjectorProvider INSTANCE = new AdInjectorProvider();

    AdInjectorProvider() {
        super(0);
    }

    @Override
    public final AdInjector invoke() {
        return (AdInjector) ((e.a.a.a.b_2) e.a.a.a_2.a()).a(((e.a.a.a.h) (e.a.a.a.a_2) new AdInjectorToken()).a());
    }
}
