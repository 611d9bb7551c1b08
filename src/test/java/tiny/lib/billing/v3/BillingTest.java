package tiny.lib.billing.v3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchases kept in the billing preferences, obfuscated under this installation's key. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void aRecordMadeUnderAnotherKeyDoesNotCount() {
        BillingProcessor billing = BillingProcessor.get();
        String key = billing.getPreferencesBaseKey() + ".purchased.item";
        String forged = new AESObfuscator(new byte[20], "another device").obfuscate("true");
        // commit writes the preference synchronously, so isPurchased sees the value on the next
        // line.
        billing.getPreferences().edit().putString(key, forged).commit();
        assertFalse(billing.isPurchased("item"));

        // saveBoolean writes the same key, and isPurchased then accepts it.
        billing.saveBoolean(key, true);
        assertTrue(billing.isPurchased("item"));
    }
}
