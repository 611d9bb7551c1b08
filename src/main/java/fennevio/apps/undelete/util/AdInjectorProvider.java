/*
 * Supplies the AdInjector for lazy initialisation: invoke asks the shared dependency registry to
 * resolve the type that an AdInjectorToken carries, and Preferences passes the single INSTANCE to
 * LazyKt.lazy.
 */
package fennevio.apps.undelete.util;

import app.di.KodeinHolder;
import app.di.core.TypeProvider;
import app.di.core.TypeReference;
import app.di.core.TypeToken;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tiny.lib.ads.AdInjector;

public final class AdInjectorProvider extends Lambda<AdInjector> implements Function0<AdInjector> {
    public static final AdInjectorProvider INSTANCE = new AdInjectorProvider();

    AdInjectorProvider() {
        super(0);
    }

    @Override
    public final AdInjector invoke() {
        return (AdInjector) ((TypeProvider) KodeinHolder.getRegistry()).resolve(((TypeToken) (TypeReference) new AdInjectorToken()).getType());
    }
}
