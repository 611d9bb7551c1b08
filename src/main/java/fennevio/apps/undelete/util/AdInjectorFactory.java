package fennevio.apps.undelete.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the lazy value for KeyPackageReceiver; the shared INSTANCE holds no state.
 */
public final class AdInjectorFactory extends Lambda implements Function0 {
    public static final AdInjectorFactory INSTANCE = new AdInjectorFactory();

    AdInjectorFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return ((e.a.a.a.b_2) e.a.a.a_2.a()).a(((e.a.a.a.h) (e.a.a.a.a_2) new AdInjectorTypeToken()).a());
    }
}
