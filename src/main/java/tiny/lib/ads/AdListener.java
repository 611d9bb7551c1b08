/*
 * Events a provider reports back to AdInjector during load and display.
 */
package tiny.lib.ads;

public interface AdListener {

	public void onAdLoaded(AdProvider provider);
	public void onAdShown();
	public void onAdClosed();
	public void onAdFailed(AdProvider provider);
}
