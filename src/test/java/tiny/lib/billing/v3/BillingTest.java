package tiny.lib.billing.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases as the app asks for them: no store here, so they end unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private final BillingProcessor billing = BillingProcessor.get();

    @Test
    public void aPurchaseEndsUnpaid() {
        final int[] error = {0};
        BillingHandler observer = new BillingHandler(null) {
            @Override
            public void onBillingError(int errorCode, Throwable e) {
                error[0] = errorCode;
            }
        };
        billing.registerObserver(observer);
        billing.purchase("item.a");
        billing.unregisterObserver(observer);
        assertEquals(BillingProcessor.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, error[0]);
        assertFalse(billing.isPurchased("item.a"));
    }

    @Test
    public void aRecordedPurchaseCountsForItsItemOnly() {
        billing.recordPurchase("item.b");
        assertTrue(billing.isPurchased("item.b"));
        assertFalse(billing.isPurchased("item.c"));
    }

    @Test
    public void aRecordMadeUnderAnotherKeyDoesNotCount() {
        String forged = new AESObfuscator(new byte[20], "another device").obfuscate("true");
        billing.getPreferences().edit().putString(billing.getPreferencesBaseKey() + ".purchased.item.d", forged).commit();
        assertFalse(billing.isPurchased("item.d"));
        billing.saveBoolean(billing.getPreferencesBaseKey() + ".purchased.item.d", true);
        assertTrue(billing.isPurchased("item.d"));
    }
}
