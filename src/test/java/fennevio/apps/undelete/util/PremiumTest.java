/*
 * Checks Preferences.isPremium against BillingProcessor. Asking to buy the full item does not turn
 * premium on by itself, while recording a purchase of the beta item does.
 */
package fennevio.apps.undelete.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennevio.apps.undelete.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.billing.v3.BillingProcessor;

/** Premium as the app reads it: no key, and the store's stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @Test
    public void anUnpaidPurchaseLeavesPremiumOffARecordedOneTurnsItOn() {
        // purchaseProduct takes the resource id, yet premium stays off after it here.
        Preferences.instance.purchaseProduct(R.string.managedItemFull);
        assertFalse(Preferences.instance.isPremium());

        // recordPurchase is given the string value of the beta resource, not its id, and that
        // record alone turns isPremium on.
        BillingProcessor.get().recordPurchase(RuntimeEnvironment.getApplication().getString(R.string.managedItemBeta));
        assertTrue(Preferences.instance.isPremium());
    }
}
