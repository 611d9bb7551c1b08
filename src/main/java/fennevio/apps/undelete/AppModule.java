/*
 * Tells the registrar how to build the app's AdInjector. DefaultRegistrar runs the factory on the
 * first resolve of that type and then returns the same instance.
 */
package fennevio.apps.undelete;

import app.di.core.Module;
import app.di.core.Registrar;
import app.di.core.TypeReference;

import kotlin.jvm.functions.Function0;

import tiny.lib.ads.AdConfig;
import tiny.lib.ads.AdInjector;
import tiny.lib.startapp.StartAppAdapter;

/**
 * What the app resolves from KodeinHolder: the one AdInjector that the activities and the
 * receiver share.
 */
public final class AppModule implements Module {
    @Override
    public void register(Registrar intoModule) {
        // The anonymous TypeReference subclass carries AdInjector as its type argument, which is
        // the key the factory is stored under.
        intoModule.bindFactory(new TypeReference<AdInjector>() {}, new Function0<AdInjector>() {
            @Override
            public AdInjector invoke() {
                // Banners and interstitials, both from StartApp
                StartAppAdapter startApp = new StartAppAdapter().setAppId("YOUR_STARTAPP_APP_ID");
                AdInjector injector = AdInjector.create();
                // One StartApp adapter serves as both the general provider and the banner
                // provider; 60000L ms is a one-minute minimum interval.
                injector.setAdConfig(new AdConfig()
                        .enable(AdConfig.AdType.Banner)
                        .enable(AdConfig.AdType.Interstitial)
                        .setMinIntervalMs(60000L)
                        .addProvider(startApp, false)
                        .addBannerProvider(startApp, AdInjector.BannerType.Banner));
                return injector;
            }
        });
    }

    @Override
    public void onImport(Registrar registrar) {
        ModuleDefaults.registerInto(this, registrar);
    }
}
