/*
 * Adapter for BillingProcessor.IBillingHandler with empty callbacks, so subclasses override only
 * the events they need; it holds the buy-page activity weakly.
 */
package tiny.lib.billing.v3;

import android.app.Activity;

import java.lang.ref.WeakReference;

public abstract class BillingHandler implements BillingProcessor.IBillingHandler
{
	private WeakReference<Activity> mActivity;

	public BillingHandler(Activity activity)
	{
		mActivity = new WeakReference<Activity>(activity);
	}

	public void onProductPurchased(String productId, TransactionDetails details)
	{

	}

	public void onPurchaseHistoryRestored()
	{

	}

	public void onBillingError(int errorCode, Throwable error)
	{

	}

	public void onBillingInitialized(boolean isBillingAvailable, boolean isPurchaseRestored)
	{

	}

	@Override
	public Activity getBuyPageBaseActivity()
	{
		// Returns null once the activity has been garbage-collected, so callers must check it.
		return mActivity.get();
	}

}
