/*
 * Supplies an AdInjector on demand: the singleton lambda, when invoked, asks the app-wide
 * dependency registry to resolve the type captured by AdInjectorTypeToken.
 */
package fennevio.apps.undelete.util;

import app.di.KodeinHolder;
import app.di.core.TypeProvider;
import app.di.core.TypeReference;
import app.di.core.TypeToken;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class AdInjectorFactory extends Lambda implements Function0 {
    public static final AdInjectorFactory INSTANCE = new AdInjectorFactory();

    AdInjectorFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        // Each call builds a new token and returns whatever the registry resolves for its type;
        // KeyPackageReceiver's lazy holder calls this at most once per receiver.
        return ((TypeProvider) KodeinHolder.getRegistry()).resolve(((TypeToken) (TypeReference) new AdInjectorTypeToken()).getType());
    }
}
