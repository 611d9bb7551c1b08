/*
 * Receives interstitial events from AdInjector: ad ready, shown, closed.
 */
package tiny.lib.ads;

public interface AdCallback {

	public void onReady();
	public void onClosed();
	public void onShown();
}
