package fennevio.apps.undelete.util;

import tiny.lib.ads.AdInjector;

// Type token used to look up the AdInjector binding.
public final class AdInjectorToken extends e.a.a.a.a_2<AdInjector> {
    AdInjectorToken() {
    }
}
