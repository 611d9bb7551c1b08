package fennevio.apps.undelete.ui.base;

import app.di.core.TypeReference;

import tiny.lib.ads.AdInjector;

// Type token carrying the AdInjector type for the injector lookup.
public final class AdInjectorCreator extends TypeReference<AdInjector> {
    /**
     * Only an instance is needed to pass its type along.
     */
    AdInjectorCreator() {
    }
}
