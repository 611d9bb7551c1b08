/*
 * Singleton Kotlin function that resolves the AdInjector from the shared registry each time it is
 * invoked. It names the wanted type with an AdInjectorCreator type token, and AdActivity wraps it
 * in a lazy value.
 */
package fennevio.apps.undelete.ui.base;

import app.di.KodeinHolder;
import app.di.core.TypeProvider;
import app.di.core.TypeReference;
import app.di.core.TypeToken;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tiny.lib.ads.AdInjector;

public final class AdInjectorProvider extends Lambda<AdInjector> implements Function0<AdInjector> {

    @Override
    public final AdInjector invoke ( ) {
        return (AdInjector) ( (TypeProvider) KodeinHolder.getRegistry() ).resolve(( (TypeToken) (TypeReference) new AdInjectorCreator() ).getType() );
    }

    public static final AdInjectorProvider INSTANCE;

    AdInjectorProvider ( ) {
        super( 0 );
    }

    static {
        INSTANCE = new AdInjectorProvider();
    }
}
