package tiny.lib.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.log.TinyLog;

/**
 * Hosts one banner. A request asks the providers in turn to load one into this view: the
 * attached provider alone, or else the fallback provider first and then the config's providers
 * for the banner type. The first that loads stays; when none does, the view is emptied and hidden.
 */
public class BannerView extends FrameLayout {
	private final Activity activity;
	private final AdConfig adConfig;
	private AdInjector.BannerType bannerType = AdInjector.BannerType.Banner;
	private String placementId;
	private boolean released;
	private AdProvider attached;
	private AdProvider fallback;
	/**
	 * The provider whose load is in flight or whose banner is shown. Results from any other
	 * provider are ignored.
	 */
	private AdProvider current;
	/**
	 * Providers still to try for the current request, in order. It is emptied once one loads, on
	 * release, and at the start of each request.
	 */
	private final List<AdProvider> pending = new ArrayList<AdProvider>();

	public BannerView(Context context, Activity activity, AdConfig adConfig) {
		super(context);
		this.activity = activity;
		this.adConfig = adConfig;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setBannerType(AdInjector.BannerType bannerType) {
		this.bannerType = bannerType;
	}

	public void setPlacementId(String placementId) {
		this.placementId = placementId;
	}

	/** A released view drops its banner and takes no further requests or results. */
	public void setReleased(boolean released) {
		this.released = released;
		if (released) {
			clearBanner();
			pending.clear();
		}
	}

	/** Shows banners from this provider only. */
	public void attachProvider(AdProvider provider) {
		attached = provider;
		requestAd();
	}

	/** Tries this provider first, then the config's providers. */
	public void setFallbackProvider(AdProvider provider) {
		fallback = provider;
		requestAd();
	}

	public void requestAd() {
		if (released) {
			return;
		}
		// The old banner is dropped before the queue is rebuilt, so a late result from the old
		// provider no longer matches current.
		clearBanner();
		pending.clear();
		if (attached != null) {
			pending.add(attached);
		} else {
			if (fallback != null) {
				pending.add(fallback);
			}
			for (AdProvider provider : adConfig.providersFor(bannerType)) {
				// The fallback already heads the queue. The identity check keeps it from being
				// asked twice.
				if (provider != fallback) {
					pending.add(provider);
				}
			}
		}
		loadNext();
	}

	public void notifyLoaded(AdProvider provider) {
		if (released || provider != current) {
			return;
		}
		// Ends the chain: no later provider is asked once one has loaded.
		pending.clear();
		setVisibility(View.VISIBLE);
		provider.attachBanner(this);
	}

	public void notifyFailed(AdProvider provider) {
		if (released || provider != current) {
			return;
		}
		TinyLog.debugWithArgs("BannerView", "No banner from %s", provider);
		// Clears current before the next load, so the failed provider's banner is detached and
		// destroyed first.
		clearBanner();
		loadNext();
	}

	private void loadNext() {
		if (pending.isEmpty()) {
			// Every provider failed, or there were none, so the view hides instead of leaving an
			// empty slot.
			setVisibility(View.GONE);
			return;
		}
		current = pending.remove(0);
		current.loadBanner(this, bannerType, placementId);
	}

	private void clearBanner() {
		if (current != null) {
			current.detachBanner(this);
			current.destroyBanner(this);
			current = null;
		}
		removeAllViews();
	}
}
