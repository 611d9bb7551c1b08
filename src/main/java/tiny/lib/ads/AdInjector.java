/*
 * Places banner ads into an activity's view tree, and loads, caches and shows interstitial ads,
 * choosing among providers from the AdConfig given to setAdConfig. Methods such as showBannerIn,
 * loadInterstitial and the lifecycle hooks read fields of adConfig, so setAdConfig must come first
 * or they throw NullPointerException. Interstitials go through loadFromProvider, which starts a
 * provider load and adds the provider to cachedAds on success. showCachedAd then takes a cached
 * provider out and shows it, at most once per minIntervalMs. Banners go through showBannerIn,
 * which wraps the content in a tagged vertical layout, and addBannerTo, which reuses or creates a
 * tagged BannerView and tracks it weakly per activity so onDestroy can release it.
 */
package tiny.lib.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import tiny.lib.ads.AdConfig.AdType;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.embedded.EventBus;
import tiny.lib.misc.layout.LayoutBuilder;

public class AdInjector {
	/**
	 * Identity tags for the banner view and the wrapping layout; findViewWithTag matches through
	 * Object.equals, which for a plain Object is identity, so only views given these exact objects
	 * match.
	 */
	static final Object BANNER_TAG = new Object();
	static final Object LAYOUT_TAG = new Object();
	
	public static AdInjector create() {
		return new AdInjector();
	}

	public static enum BannerType {
		Banner,
		MR,
		RichMedia
	}

	public static enum VerticalPosition {
		Bottom,
		Top
	}

	private AdConfig adConfig;
	/**
	 * Both come from SystemClock.elapsedRealtime in milliseconds and start at 0, so the first show
	 * or preload passes its interval check once uptime exceeds minIntervalMs; shows and preloads
	 * are throttled separately.
	 */
	private long lastShowTime;
	private long lastLoadTime;
	/**
	 * Providers whose interstitial finished loading; as a HashSet it collapses duplicates and has
	 * no defined iteration order, which decides showCachedAd's fallback pick.
	 */
	private final Set<AdProvider> cachedAds = new HashSet<AdProvider>();
	/**
	 * Weak links from each banner this injector created to its activity, so the set keeps neither
	 * alive; onDestroy walks it to release that activity's banners.
	 */
	private final Set<WeakPair<BannerView>> bannerRefs = new HashSet<WeakPair<BannerView>>();

	public BannerView showBanner(Activity activity, VerticalPosition pos) {
		// No provider constraint or placement, so addBannerTo ends in requestAd.
		return showBannerInContent(activity, pos, null, null, BannerType.Banner);
	}

	public BannerView showBannerAt(Activity activity, int id, VerticalPosition pos, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType, String placementId) {
		return showBannerIn(activity, activity.findViewById(id), pos, requiredClass, preferredClass, bannerType, placementId);
	}

	public BannerView showBannerAt(Activity activity, int id, VerticalPosition pos, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType) {
		return showBannerIn(activity, activity.findViewById(id), pos, requiredClass, preferredClass, bannerType);
	}
	
	public BannerView showBannerIn(Activity activity, View rootView, VerticalPosition pos, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType) {
		return showBannerIn(activity, rootView, pos, requiredClass, preferredClass, bannerType, null);
	}
	
	public BannerView showBannerIn(Activity activity, View rootView, VerticalPosition pos, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType, String placementId) {
		BannerView bannerView = null;
		// The instanceof check also rejects null; when banners are disabled or the view is not a
		// ViewGroup, null is returned and the hierarchy is untouched.
		if (adConfig.enabledTypes.isEnabled(AdType.Banner) && rootView != null && rootView instanceof ViewGroup) {
			ViewGroup container = (ViewGroup)rootView;
			
			// Wrap the existing content in a vertical layout so the banner can be placed above or below it
			LinearLayout layout = (LinearLayout)container.findViewWithTag(LAYOUT_TAG);
			// Reusing the layout found by tag keeps repeated calls from wrapping the content
			// again; only the first child is moved, and with no child layout stays null, so
			// addBannerTo fails inside its try and returns null.
			if (layout == null) {
				View childView = container.getChildAt(0);
				if (childView != null) {
					container.removeView(childView);
					layout = new LinearLayout(activity);
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.setTag(LAYOUT_TAG);
					layout.setOrientation(LinearLayout.VERTICAL);
					// Weight 1 gives the original content all height left after the wrap-content
					// banner.
					layout.addView(childView, LayoutBuilder.linearFillParent().setWeight(1).getParams());
					
					container.addView(layout);
				}
			}
			
			// MATCH_PARENT is -1, which ViewGroup.addView treats as append, so Top inserts the
			// banner before the content at index 0 and Bottom adds it after.
			int index = (pos == VerticalPosition.Top) ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
			bannerView = addBannerTo(activity, layout, index, LayoutBuilder.linear(LayoutBuilder.FILL_PARENT, LayoutBuilder.WRAP_CONTENT).getParams(), requiredClass, preferredClass, bannerType, placementId);
		}
		return bannerView;
	}

	public BannerView showBannerInContent(Activity activity, VerticalPosition pos, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType) {
		return showBannerAt(activity, android.R.id.content, pos, requiredClass, preferredClass, bannerType);
	}

	public BannerView showBannerInContent(Activity activity, VerticalPosition pos, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType, String placementId) {
		return showBannerAt(activity, android.R.id.content, pos, requiredClass, preferredClass, bannerType, placementId);
	}

	/**
	 * Resolves providers first, so a missing required provider returns null before any view
	 * changes. It then creates or moves the tagged BannerView and picks how it gets an ad: attach
	 * the required provider, else pass the preferred one as fallback, else let the view request
	 * its own. Any exception is logged and yields null.
	 */
	public BannerView addBannerTo(Activity activity, ViewGroup container, int index, ViewGroup.LayoutParams layoutParams, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, BannerType bannerType, String placementId) {
		BannerView bannerView = null;

		try {
			AdProvider required = null;
			if (requiredClass != null) {
				required = adConfig.findProvider(adConfig.providersFor(bannerType), requiredClass);
				if (required == null) {
					TinyLog.warnWithArgs("AdInjector", "Can't  find required provider for %s", requiredClass.getName());
					return null;
				}
			}
			
			AdProvider preferred = null;
			if (preferredClass != null) {
				preferred = adConfig.findProvider(adConfig.providersFor(bannerType), preferredClass);
				// A missing preferred provider is only logged; the banner is still placed and
				// receives null as its fallback below.
				if (preferred == null) {
					TinyLog.warnWithArgs("AdInjector", "Can't  find preferred provider for %s", preferredClass.getName());
				}
			}
			
			// findViewWithTag searches the container and its descendants, so a banner placed
			// earlier anywhere under it is reused rather than duplicated.
			bannerView = findBannerView(container);
			TinyLog.debugWithArgs("AdInjector", "Found container: %s", bannerView);
			if (bannerView == null) {
				bannerView = new BannerView(container.getContext(), activity, adConfig);
				bannerView.setTag(BANNER_TAG);
				bannerView.setBannerType(bannerType);
				bannerView.setPlacementId(placementId);
				container.addView(bannerView, index, layoutParams);
				// Only newly created banners are registered; moved ones are already tracked.
				bannerRefs.add(new WeakPair<BannerView>(activity, bannerView));
			}
			else {
				bannerView.setBannerType(bannerType);
				bannerView.setPlacementId(placementId);
				// The existing banner is hidden, detached and re-added at the new index with the
				// new params. Detaching first is required because addView throws for a child that
				// already has a parent.
				bannerView.setVisibility(View.GONE);
				container.removeView(bannerView);
				container.addView(bannerView, index, layoutParams);
				bannerView.setVisibility(View.VISIBLE);
			}
			
			if (required != null) {
				bannerView.attachProvider(required);
			}
			else if (preferredClass != null) {
				bannerView.setFallbackProvider(preferred);
			}
			else {
				bannerView.requestAd();
			}
		}
		catch (Exception e) {
			TinyLog.warnWithThrowable("AdInjector", e);
			return null;
		}
		
		return bannerView;
	}
	
	/**
	 * Linear scan of providerList from index; an index at or past the end returns null, which ends
	 * the fall-through chain in loadFromProvider.
	 */
	private AdProvider findReadyProvider(int index) {
		int count = adConfig.providerList.size();
		for (int i = index; i < count; ++i) {
			AdProvider provider = adConfig.providerList.get(i);
			if (provider.isReady()) {
				return provider;
			}
		}
		return null;
	}
	
	/**
	 * Returns true once a provider was found, whether it was already cached or its load only
	 * started. A required class must exist in providerList. A preferred class that is absent falls
	 * back to the first ready provider at or after index.
	 */
	private boolean loadFromProvider(final Activity activity, final int index, final AdCallback callback, final Class<? extends AdProvider> requiredClass, final Class<? extends AdProvider> preferredClass, final String placementId) {
		if (!adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			return false;
		}
		
		try {
			AdProvider provider;
			if (requiredClass != null) {
				provider = adConfig.findProvider(adConfig.providerList, requiredClass);
				if (provider == null) {
					TinyLog.warnWithArgs("AdInjector", "Can't find required provider of type %s", requiredClass.getName());
					return false;
				}
			}
			else if (preferredClass != null) {
				provider = adConfig.findProvider(adConfig.providerList, preferredClass);
				if (provider == null) {
					provider = findReadyProvider(index);
				}
			}
			else {
				provider = findReadyProvider(index);
			}
			
			if (provider == null) {
				return false;
			}
			
			// A cached provider is not reloaded; onReady fires synchronously instead.
			if (cachedAds.contains(provider)) {
				if (callback != null) {
					callback.onReady();
				}
				return true;
			}
			
			// The anonymous listener can only read effectively final locals, hence the copy;
			// onAdClosed needs it because that callback receives no provider.
			final AdProvider captured = provider;
			provider.load(activity, adConfig, new AdListener() {
				@Override
				public void onAdLoaded(AdProvider provider) {
					TinyLog.debugWithArgs("AdInjector", "Cached ad for %s", provider);
					// Caching happens only on load success, which is what lets showCachedAd find
					// this provider later.
					cachedAds.add(provider);
					if (callback != null) {
						callback.onReady();
					}
				}

				@Override
				public void onAdShown() {
					if (callback != null) {
						callback.onShown();
					}
				}

				@Override
				public void onAdClosed() {
					captured.setListener(this);
					if (callback != null) {
						callback.onClosed();
					}
				}

				@Override
				public void onAdFailed(AdProvider provider) {
					provider.setListener(this);
					// Without an explicit provider, fall through to the next one in the list
					if (requiredClass == null && preferredClass == null) {
						// Example: a call with index 0 whose provider fails starts a new search
						// from index 1; findReadyProvider returns the first ready provider from
						// there, and the chain stops when none remains.
						loadFromProvider(activity, index + 1, callback, requiredClass, preferredClass, placementId);
					}
				}
			}, placementId);
		}
		catch (Exception e) {
			TinyLog.warnWithThrowable("AdInjector", e);
			return false;
		}

		// True means a load was started; readiness arrives later through callback.onReady.
		return true;
	}
	
	/**
	 * Starts at the head of providerList with no class constraint, so failures fall through the
	 * whole list.
	 */
	public void loadInterstitial(Activity activity, AdCallback callback) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			loadFromProvider(activity, 0, callback, null, null, null);
		}
	}

	public void loadInterstitial(Activity activity, AdCallback callback, String placementId) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			loadFromProvider(activity, 0, callback, null, null, placementId);
		}
	}

	/**
	 * No class is given, so whichever provider cachedAds yields first is shown.
	 */
	public boolean showInterstitialIfReady(Activity activity, AdCallback callback) {
		return showCachedAd(activity, callback, null, null, null);
	}

	public boolean showInterstitialIfReady(Activity activity, AdCallback callback, String placementId) {
		return showCachedAd(activity, callback, null, null, placementId);
	}

	/**
	 * Returns the result of showAd, or false when nothing is cached, the interval has not passed,
	 * or an exception occurred. The fallback path removes a provider from cachedAds when picked; a
	 * matched required or preferred provider is removed when it is shown.
	 */
	public boolean showCachedAd(Activity activity, final AdCallback callback, Class<? extends AdProvider> requiredClass, Class<? extends AdProvider> preferredClass, final String placementId) {
		try {
			AdProvider provider = null;
			if (requiredClass != null) {
				for (AdProvider item : cachedAds) {
					if (item.getClass().equals(requiredClass)) {
						provider = item;
						break;
					}
				}
				if (provider == null) {
					TinyLog.warnWithArgs("AdInjector", "Can't find required provider of type %s", requiredClass.getName());
					return false;
				}
			}
			else if (preferredClass != null) {
				for (AdProvider item : cachedAds) {
					if (item.getClass().equals(preferredClass)) {
						provider = item;
						break;
					}
				}
			}
			
			// Used when no class was given or the preferred one is not cached.
			if (provider == null && !cachedAds.isEmpty()) {
				provider = cachedAds.iterator().next();
				cachedAds.remove(provider);
			}
			
			if (provider != null) {
				// Example: with minIntervalMs at 30000 and the last show 10000 ms ago, nothing is
				// shown; a fallback pick has already left the cache, loadInterstitial starts a
				// fresh load, and false is returned.
				if (adConfig.enabledTypes.isEnabled(AdType.Interstitial) && provider != null && ((SystemClock.elapsedRealtime() - lastShowTime) > adConfig.minIntervalMs)) {
					lastShowTime = SystemClock.elapsedRealtime();
					cachedAds.remove(provider);
					// lastShowTime was already updated, so the interval restarts even when showAd
					// returns false.
					return provider.showAd(activity, adConfig, new AdListener() {
						@Override
						public void onAdLoaded(AdProvider provider) {
							if (callback != null) {
								callback.onReady();
							}
						}

						@Override
						public void onAdShown() {
							if (callback != null) {
								callback.onShown();
							}
						}

						@Override
						public void onAdClosed() {
							if (callback != null) {
								callback.onClosed();
							}
						}

						@Override
						public void onAdFailed(AdProvider provider) {
						}
					}, placementId);
				}
				else {
					loadInterstitial(activity, callback, placementId);
				}
			}
		}
		catch (Exception e) {
			TinyLog.warnWithThrowable("AdInjector", e);
		}
		
		return false;
	}

	/**
	 * Null when nothing carries BANNER_TAG or the tagged view is not a BannerView.
	 */
	private BannerView findBannerView(ViewGroup container) {
		View view = container.findViewWithTag(BANNER_TAG);
		return (view instanceof BannerView ? (BannerView)view : null);
	}
	
	public AdConfig getAdConfig() {
		return adConfig;
	}

	public void setAdConfig(AdConfig adConfig) {
		this.adConfig = adConfig;
	}

	/**
	 * Only posts a named event on the EventBus; the injector's own state does not change.
	 */
	public void notifyReEnabled() {
		EventBus.postEvent("ADS_RE_ENABLE_EVENT");
	}

	/**
	 * This and the following hooks forward to every provider in allProviders, but only while
	 * interstitials are enabled.
	 */
	public void onResume(Activity activity) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			for (AdProvider provider : adConfig.allProviders) {
				provider.onResume(activity);
			}
		}
	}

	public void onPause(Activity activity) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			for (AdProvider provider : adConfig.allProviders) {
				provider.onPause(activity);
			}
		}
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			for (AdProvider provider : adConfig.allProviders) {
				provider.onCreate(activity, savedInstanceState);
			}
		}
	}

	public void onSaveInstanceState(Activity activity, Bundle outState) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			for (AdProvider provider : adConfig.allProviders) {
				provider.onSaveInstanceState(activity, outState);
			}
		}
	}

	public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			for (AdProvider provider : adConfig.allProviders) {
				provider.onRestoreInstanceState(activity, savedInstanceState);
			}
		}
	}

	public void onDestroy(Activity activity) {
		// Unlike the other hooks, this runs when either ad type is enabled, and the banner release
		// below runs regardless of either.
		if (adConfig.enabledTypes.isEnabled(AdType.Banner) || adConfig.enabledTypes.isEnabled(AdType.Interstitial)) {
			for (AdProvider provider : adConfig.allProviders) {
				provider.show(activity, "");
			}
		}
		
		// Matches the weakly held activity by identity; pairs whose activity or view was collected
		// are skipped, and pairs stay in the set after release.
		for (Iterator<WeakPair<BannerView>> iter = bannerRefs.iterator(); iter.hasNext();) {
			WeakPair<BannerView> pair = iter.next();
			if (pair.activityRef.get() == activity) {
				BannerView bannerView = pair.valueRef.get();
				if (bannerView != null) {
					bannerView.setReleased(true);
				}
			}
		}
	}

	public void preload(Activity context) {
		preloadInterstitial(context, null);
	}

	public void preloadInterstitial(Activity context, String placementId) {
		// A call within minIntervalMs of the last accepted preload does nothing, independent of
		// the show throttle.
		if (adConfig.enabledTypes.isEnabled(AdType.Interstitial) && ((SystemClock.elapsedRealtime() - lastLoadTime) > adConfig.minIntervalMs)) {
			lastLoadTime = SystemClock.elapsedRealtime();
			for (AdProvider provider : adConfig.preloadProviders) {
				provider.preload(context, placementId);
			}
		}
	}
	
	/**
	 * Pairs weak references to an activity and an object tied to it, so neither is kept alive by
	 * the holder.
	 */
	public static class WeakPair<T> {
		public final WeakReference<Activity> activityRef;
		public final WeakReference<T> valueRef;
		
		public WeakPair(Activity activity, T obj) {
			this(new WeakReference<Activity>(activity), new WeakReference<T>(obj));
		}
		
		public WeakPair(WeakReference<Activity> activityRef, WeakReference<T> valueRef) {
			this.activityRef = activityRef;
			this.valueRef = valueRef;
		}
	}
}
