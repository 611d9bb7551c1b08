/*
 * Base activity that shows a banner ad at the bottom of the screen and passes its lifecycle events
 * to the ad injector. These events are pause, resume, destroy, and saving and restoring state. The
 * injector is resolved from the registry through AdInjectorProvider the first time getAdManager is
 * called, and every later call reuses it. The activity also subscribes globally to the ads
 * re-enable event, but onEvent does nothing beyond checking that the event name is not null.
 */
package fennevio.apps.undelete.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import tiny.lib.ads.AdInjector;
import tiny.lib.ads.BannerView;
import tiny.lib.misc.app.FragmentHostActivity;
import tiny.lib.misc.embedded.EventBus;

public class AdActivity extends FragmentHostActivity implements EventBus.EventListener {

    private static final KProperty[] adInjectorProperties = new KProperty[]{(KProperty) Reflection.property1( new PropertyReference1Impl( Reflection.getOrCreateKotlinClass( AdActivity.class ), "adInjector", "getAdInjector()Ltiny/lib/ads/AdInjector;" ) )};

    private BannerView adView;

    /**
     * Wraps the provider singleton in a Kotlin lazy value, so the registry lookup runs only on the
     * first getValue call.
     */
    private final Lazy<AdInjector> adInjectorLazy = LazyKt.lazy( AdInjectorProvider.INSTANCE );

    @Override
    public void onEvent ( String event, Object[] data ) throws RemoteException {
        // Throws if event is null; no event triggers any further action here.
        Intrinsics.checkParameterIsNotNull( event, "event" );
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the activity is set up before the banner is attached; the
        // returned view is kept in adView.
        this.adView = this.getAdManager().showBanner( (Activity) this, AdInjector.VerticalPosition.Bottom );
        EventBus.registerGlobal( (EventBus.EventListener) this, true, "ADS_RE_ENABLE_EVENT" );
    }

    @Override
    protected void onPause ( ) {
        // The ad manager pauses before the activity does and resumes after it, so ads are never
        // active while the activity is paused.
        this.getAdManager().onPause( (Activity) this );
        super.onPause();
    }

    @Override
    protected void onResume ( ) {
        super.onResume();
        this.getAdManager().onResume( (Activity) this );
    }

    @Override
    public void onBackPressed ( ) {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy ( ) {
        // The ad manager releases its resources before the activity's own teardown runs.
        this.getAdManager().onDestroy( (Activity) this );

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState ( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Runs after the superclass has written its state, so the ad manager adds its entries to
        // the same bundle.
        this.getAdManager().onSaveInstanceState( (Activity) this, outState );
    }

    @Override
    protected void onRestoreInstanceState ( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        this.getAdManager().onRestoreInstanceState( (Activity) this, savedInstanceState );
    }

    /**
     * Returns the lazily resolved injector; reading the property metadata does not change the
     * result.
     */
    protected final AdInjector getAdManager ( ) {
        Lazy<AdInjector> lazy = this.adInjectorLazy;
        KProperty property = adInjectorProperties[0];
        return lazy.getValue();
    }
}
