package tiny.lib.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which ad types are shown, and by which providers: providerList is the interstitial order,
 * preloadProviders are asked to preload, the banner providers are kept per banner type, and
 * allProviders gets the lifecycle calls.
 */
public class AdConfig {

	public enum AdType {
		Banner,
		Interstitial
	}

	public static class EnabledTypes {
		/**
		 * Types are only ever added, through enable; none is ever removed.
		 */
		private final EnumSet<AdType> types = EnumSet.noneOf(AdType.class);

		public boolean isEnabled(AdType type) {
			return types.contains(type);
		}
	}

	public final EnabledTypes enabledTypes = new EnabledTypes();
	public final List<AdProvider> providerList = new ArrayList<AdProvider>();
	public final List<AdProvider> preloadProviders = new ArrayList<AdProvider>();
	/**
	 * A LinkedHashSet gives a provider added both as interstitial and as banner a single set of
	 * lifecycle calls, in first-added order.
	 */
	public final Set<AdProvider> allProviders = new LinkedHashSet<AdProvider>();
	/** Shortest time between two interstitials, and between two preloads. */
	public long minIntervalMs;
	private final Map<AdInjector.BannerType, List<AdProvider>> bannerProviders = new EnumMap<AdInjector.BannerType, List<AdProvider>>(AdInjector.BannerType.class);

	public AdConfig enable(AdType type) {
		enabledTypes.types.add(type);
		return this;
	}

	public AdConfig setMinIntervalMs(long minIntervalMs) {
		this.minIntervalMs = minIntervalMs;
		return this;
	}

	/** Adds an interstitial provider, in the order tried; preload also asks it to preload. */
	public AdConfig addProvider(AdProvider provider, boolean preload) {
		// Adding the same provider twice lists it twice here, but only once in allProviders.
		providerList.add(provider);
		if (preload) {
			preloadProviders.add(provider);
		}
		allProviders.add(provider);
		return this;
	}

	/** Adds a banner provider for the given banner types, in the order tried. */
	public AdConfig addBannerProvider(AdProvider provider, AdInjector.BannerType... types) {
		// With no types given, the provider gets only lifecycle calls.
		for (AdInjector.BannerType type : types) {
			List<AdProvider> list = bannerProviders.get(type);
			if (list == null) {
				list = new ArrayList<AdProvider>();
				bannerProviders.put(type, list);
			}
			list.add(provider);
		}
		allProviders.add(provider);
		return this;
	}

	/** The banner providers for a banner type, in the order tried; empty when there is none. */
	public List<AdProvider> providersFor(AdInjector.BannerType type) {
		List<AdProvider> list = bannerProviders.get(type);
		// For a type without providers, a fresh list is returned, so changes to it are lost. For
		// any other type, the stored list itself is returned.
		return list != null ? list : new ArrayList<AdProvider>();
	}

	/** The first provider in providers that is of exactly the given class, or null. */
	public AdProvider findProvider(Collection<AdProvider> providers, Class<? extends AdProvider> providerClass) {
		for (AdProvider provider : providers) {
			// Only the exact class matches; a subclass does not.
			if (provider.getClass().equals(providerClass)) {
				return provider;
			}
		}
		return null;
	}
}
