/*
 * Checks what PhoneNumbers.normalize returns for a formatted number, an email address and a bare
 * "-1".
 */
package tiny.lib.phone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhoneNumbersTest {

    @Test
    public void normalizeKeepsOnlyTheDialledPartOfANumber() {
        // Spaces, parentheses, dashes and the ";ext=9" suffix are dropped, while the leading plus
        // stays.
        assertEquals("+15551234567", PhoneNumbers.normalize(" +1 (555) 123-4567;ext=9 "));
        // not a phone number: only trimmed and lower-cased
        assertEquals("alice@example.org", PhoneNumbers.normalize(" Alice@Example.org"));
        assertEquals("-1", PhoneNumbers.normalize("-1"));
    }
}
