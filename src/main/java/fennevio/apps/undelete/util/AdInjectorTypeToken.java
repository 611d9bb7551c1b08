package fennevio.apps.undelete.util;

import tiny.lib.ads.AdInjector;

// Captures the AdInjector type for the injector lookup
public final class AdInjectorTypeToken extends e.a.a.a.a_2<AdInjector> {
    /**
     * An instance of this subclass carries AdInjector as its generic supertype argument.
     */
    AdInjectorTypeToken() {
    }
}
