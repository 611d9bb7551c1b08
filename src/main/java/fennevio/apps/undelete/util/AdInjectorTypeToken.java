package fennevio.apps.undelete.util;

import app.di.core.TypeReference;

import tiny.lib.ads.AdInjector;

// Captures the AdInjector type for the injector lookup
public final class AdInjectorTypeToken extends TypeReference<AdInjector> {
    /**
     * An instance of this subclass carries AdInjector as its generic supertype argument.
     */
    AdInjectorTypeToken() {
    }
}
