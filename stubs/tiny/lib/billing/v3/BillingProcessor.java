package tiny.lib.billing.v3;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import tiny.lib.misc.InstanceFactory;

/**
 * Stand-in for Play in-app billing (the library's BillingProcessor, which talks to the store):
 * there is no store here, so nothing is paid. Billing reads as not supported, purchase() ends as
 * the store ends a purchase that does not go through (onBillingError to the observers), and
 * isPurchased answers from the purchases kept in the billing preferences, which only a test's own
 * recordPurchase call fills.
 */
public class BillingProcessor extends BillingPrefs
{
	public interface IBillingHandler
	{
		void onProductPurchased(String productId, TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized(boolean isBillingAvailable, boolean isPurchaseRestored);

		Activity getBuyPageBaseActivity();
	}

	/** The store's answer when billing is not available. */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static BillingProcessor instance;
	private final CopyOnWriteArrayList<IBillingHandler> observers = new CopyOnWriteArrayList<IBillingHandler>();

	public static synchronized BillingProcessor get()
	{
		if (instance == null)
			instance = new BillingProcessor(InstanceFactory.getContext());
		return instance;
	}

	private BillingProcessor(Context context)
	{
		super(context);
		IBillingConfiguration config = InstanceFactory.get(IBillingConfiguration.class);
		obfuscator = createObfuscator(context, config.getSalt(), getPreferences(), getPreferencesBaseKey() + ".installation");
	}

	public boolean checkBillingSupported()
	{
		return false;
	}

	public boolean isPurchased(String productId)
	{
		return loadBoolean(purchaseKey(productId), false);
	}

	public boolean purchase(String productId)
	{
		for (IBillingHandler observer : observers)
			observer.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public void registerObserver(IBillingHandler observer)
	{
		if (observer != null)
			observers.addIfAbsent(observer);
	}

	public void unregisterObserver(IBillingHandler observer)
	{
		observers.remove(observer);
	}

	/** Keeps a purchase as the store's answer to a paid one would; for tests only. */
	public void recordPurchase(String productId)
	{
		saveBoolean(purchaseKey(productId), true);
	}

	private String purchaseKey(String productId)
	{
		return getPreferencesBaseKey() + ".purchased." + productId;
	}
}
