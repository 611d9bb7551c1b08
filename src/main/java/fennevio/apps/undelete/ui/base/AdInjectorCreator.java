package fennevio.apps.undelete.ui.base;

import tiny.lib.ads.AdInjector;

// Type token carrying the AdInjector type for the injector lookup.
public final class AdInjectorCreator extends e.a.a.a.a_2<AdInjector> {
    /**
     * Only an instance is needed to pass its type along.
     */
    AdInjectorCreator() {
    }
}
