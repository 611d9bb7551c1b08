package fennevio.apps.undelete.util;

import app.di.core.TypeReference;

import tiny.lib.ads.AdInjector;

// Type token used to look up the AdInjector binding.
public final class AdInjectorToken extends TypeReference<AdInjector> {
    AdInjectorToken() {
    }
}
