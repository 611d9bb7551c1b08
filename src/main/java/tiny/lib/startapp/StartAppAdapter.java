/*
 * Adapts the StartApp SDK to the AdProvider interface. Banners come from loadBanner, while one
 * lazily created StartAppAd serves load, preload, showAd and the lifecycle hooks. Configuration
 * goes through the fluent setters and must come first, because initSdk reads appName and
 * loadOnStart only on its first call. The shared StartAppAd is created only when showOnBack or
 * loadOnStart is set; without either, the lifecycle hooks do nothing and showAd reports failure.
 */
package tiny.lib.startapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import tiny.lib.ads.AdConfig;
import tiny.lib.ads.AdInjector;
import tiny.lib.ads.AdListener;
import tiny.lib.ads.AdProvider;
import tiny.lib.ads.BannerView;
import tiny.lib.misc.layout.LayoutBuilder;

public class StartAppAdapter implements AdProvider
{
    /**
     * The app id passed to StartAppSDK.init, read only on the first initSdk call.
     */
    private String appName;
    private String appIdAlt;
    /**
     * initialized limits SDK init to once per adapter; enabled starts true.
     */
    private boolean initialized = false, loadOnStart, showOnBack, enabled = true;
    /**
     * Set by load()'s listener: true after a failed load and false after a successful one; preload
     * never changes it.
     */
    private boolean loadFailed;
    private StartAppAd startAppAd;

    /**
     * Takes effect only when called before the first banner or ad request, which triggers SDK
     * init.
     */
    public StartAppAdapter setAppId(final String appId)
    {
        appName = appId;
        return this;
    }

    public StartAppAdapter setLoadOnStart(final boolean value)
    {
        loadOnStart = value;
        return this;
    }

    public StartAppAdapter setShowOnBack(final boolean value)
    {
        showOnBack = value;
        return this;
    }

    public StartAppAdapter setEnabled(final boolean value)
    {
        enabled = value;
        return this;
    }

    @Override
    public void loadBanner(final BannerView bannerView, final AdInjector.BannerType type, final String adUnitId)
    {
        // SDK init has to happen before the Banner is created; interstitials reach it through
        // getOrCreateAd.
        initSdk(bannerView.getActivity());

        final Banner banner = new Banner(bannerView.getContext());

        banner.setBannerListener(new BannerListener()
        {
            @Override
            public void onReceiveAd(View view)
            {
                // Banner results go to the hosting BannerView rather than to an AdListener; clicks
                // are not forwarded.
                bannerView.notifyLoaded(StartAppAdapter.this);
            }

            @Override
            public void onFailedToReceiveAd(View view)
            {
                bannerView.notifyFailed(StartAppAdapter.this);
            }

            @Override
            public void onClick(View view)
            {

            }
        });

        // The banner is wrap-content and pinned to the bottom centre of the BannerView.
        bannerView.addView(banner, LayoutBuilder.frameWrapContent().setGravity(Gravity.BOTTOM | Gravity
                .CENTER_HORIZONTAL).getParams());
    }

    @Override
    public void attachBanner(final BannerView bannerView)
    {

    }

    @Override
    public void detachBanner(final BannerView bannerView)
    {

    }

    @Override
    public void destroyBanner(final BannerView bannerView)
    {

    }

    @Override
    public void setListener(final AdListener listener)
    {

    }

    @Override
    public void load(final Activity activity, final AdConfig config, final AdListener listener, final String adUnitId)
    {
        // Uses the same StartAppAd as showAd and the lifecycle hooks, so an ad loaded here can be
        // shown later by showAd.
        final StartAppAd ad = getOrCreateAd(activity);

        ad.loadAd(new AdEventListener()
        {
            @Override
            public void onFailedToReceiveAd(Ad ad)
            {
                // Set before notifying, so isFailed already reports true inside the listener's
                // callback.
                loadFailed = true;
                listener.onAdFailed(StartAppAdapter.this);
            }

            @Override
            public void onReceiveAd(Ad ad)
            {
                loadFailed = false;
                listener.onAdLoaded(StartAppAdapter.this);
            }
        });
    }

    @Override
    public void preload(final Activity activity, final String unitId)
    {
        final StartAppAd ad = getOrCreateAd(activity);
        // Loads without a listener, so neither loadFailed nor any AdListener learns the result; a
        // null ad, when neither flag is set, is skipped.
        if (ad != null) ad.loadAd();
    }

    @Override
    public void show(final Activity activity, final String unitId)
    {

    }

    /**
     * Returns whatever StartAppAd.showAd reports, or false when no ad exists; the listener gets onAdShown, onAdClosed or
     * onAdFailed, and clicks are ignored.
     */
    @Override
    public boolean showAd(final Activity activity, final AdConfig config, final AdListener listener, final String adUnitId)
    {
        // May return null when neither showOnBack nor loadOnStart is set, in which case the
        // failure is reported to the listener.
        final StartAppAd ad = getOrCreateAd(activity);

        if (ad == null)
        {
            listener.onAdFailed(StartAppAdapter.this);
            return false;
        }

        return ad.showAd(new AdDisplayListener()
        {
            @Override
            public void adHidden(Ad ad)
            {
                listener.onAdClosed();
            }

            @Override
            public void adDisplayed(Ad ad)
            {
                listener.onAdShown();
            }

            @Override
            public void adClicked(Ad ad)
            {

            }

            @Override
            public void adNotDisplayed(Ad ad)
            {
                listener.onAdFailed(StartAppAdapter.this);
            }
        });
    }

    private void initSdk(final Activity activity)
    {
        // Both loadBanner and getOrCreateAd call this on every request, and the flag makes
        // StartAppSDK.init run once; later changes to appName or loadOnStart do not reach the SDK.
        if (!initialized)
        {
            if (appIdAlt != null)
            {
                StartAppSDK.init(activity, appIdAlt, appName, loadOnStart);
            }
            else
            {
                StartAppSDK.init(activity, appName, loadOnStart);
            }

            initialized = true;
        }
    }

    /**
     * isShowing and isExpired return configuration flags; the other status methods reflect the ad state.
     */
    @Override
    public boolean isReady()
    {
        // isReady and isLoaded both ask the shared StartAppAd, so they stay false until
        // getOrCreateAd has created it.
        return startAppAd != null && startAppAd.isReady();
    }

    @Override
    public boolean isShowing()
    {
        return enabled;
    }

    @Override
    public boolean isExpired()
    {
        return enabled;
    }

    @Override
    public boolean isLoaded()
    {
        return startAppAd != null && startAppAd.isReady();
    }

    @Override
    public boolean isFailed()
    {
        return loadFailed;
    }

    @Override
    public void onPause(final Activity activity)
    {
        if (startAppAd != null) startAppAd.onPause();
    }

    @Override
    public void onResume(final Activity activity)
    {
        if (startAppAd != null)
        {
            startAppAd.onResume();
        }
        else if (loadOnStart)
        {
            // getOrCreateAd cannot return null here because loadOnStart is true, so an activity
            // resumed before any ad request still gets an ad created and loading.
            startAppAd = getOrCreateAd(activity);
            startAppAd.onResume();
        }

    }

    @Override
    public void onCreate(final Activity activity, final Bundle savedInstanceState)
    {

    }

    @Override
    public void onSaveInstanceState(final Activity activity, final Bundle outState)
    {
        // State is saved and restored only once the ad exists.
        if (startAppAd != null) startAppAd.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Activity activity, final Bundle savedInstanceState)
    {
        if (startAppAd != null) startAppAd.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed(final Activity activity, final String unitId)
    {
        // The ad exists only after a load, preload, showAd, or a resume with loadOnStart set.
        if (startAppAd != null) startAppAd.onBackPressed();
    }

    private StartAppAd getOrCreateAd(final Activity activity)
    {
        // Every path that creates a StartAppAd runs SDK init first.
        initSdk(activity);

        // Without showOnBack or loadOnStart no ad is created, and the field, still null, is
        // returned.
        if (showOnBack || loadOnStart)
        {
            if (startAppAd == null) {
                startAppAd = new StartAppAd(activity);

                // With loadOnStart the first creation also starts loading, so a later showAd may
                // find an ad ready.
                if (loadOnStart) startAppAd.loadAd();
            }
        }

        return startAppAd;
    }
}
