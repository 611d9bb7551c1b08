/*
 * Contract each ad network adapter implements: interstitial loading and showing reported through
 * an AdListener, banner handling through a BannerView, and forwarding of activity lifecycle calls.
 */
package tiny.lib.ads;

import android.app.Activity;
import android.os.Bundle;

public interface AdProvider {
	public void load(Activity context, AdConfig adConfig, AdListener listener, String placementId);
	public boolean showAd(Activity context, AdConfig adConfig, AdListener listener, String placementId);
	/**
	 * AdInjector picks interstitial providers by this flag, scanning its list in order.
	 */
	public boolean isReady();
	public boolean isShowing();
	public boolean isLoaded();
	public boolean isFailed();
	public boolean isExpired();

	public void preload(Activity context, String placementId);
	public void show(Activity context, String placementId);

	public void loadBanner(BannerView view, AdInjector.BannerType bannerType, String placementId);
	public void attachBanner(BannerView view);
	public void detachBanner(BannerView view);
	public void destroyBanner(BannerView view);

	/**
	 * AdInjector calls this from its listener callbacks after a close or failure to point the
	 * provider back at that listener.
	 */
	public void setListener(AdListener listener);

	public void onPause(Activity activity);
	public void onCreate(Activity activity, Bundle savedInstanceState);
	public void onResume(Activity activity);
	public void onSaveInstanceState(Activity activity, Bundle outState);
	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
	public void onBackPressed(Activity activity, String placementId);
}
