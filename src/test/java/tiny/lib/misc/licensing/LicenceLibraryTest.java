/*
 * Loads the licence library the way the app does and checks four of its pieces.
 * BindingDelegates.idOf maps resource names written as "R.type.name" to the app's or Android's
 * ids, and throws Resources.NotFoundException for an unknown one. EmbeddedData reads as a block
 * stream that starts with "PK" and ends after exactly getDataSize bytes. LicenseHelper reports no
 * valid licence both before and after its handler's queued work runs.
 */
package tiny.lib.misc.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Handler;

import fennevio.apps.undelete.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.app.binding.BindingDelegates;
import tiny.lib.misc.embedded.EmbeddedData;
import tiny.lib.misc.stream.BlockInputStream;

/** The licence library (the stand-in built from stubs/tinymisc), loaded as the app loads it. */
@RunWith(RobolectricTestRunner.class)
public class LicenceLibraryTest {

    @Test
    public void resourceNamesResolveToTheAppsIds() {
        assertEquals(R.layout.activity_html_preview, BindingDelegates.instance.idOf("R.layout.activity_html_preview"));
        assertEquals(R.id.webView, BindingDelegates.instance.idOf("R.id.webView"));
        // A name starting with android.R resolves against the platform's ids.
        assertEquals(android.R.id.content, BindingDelegates.instance.idOf("android.R.id.content"));
    }

    @Test(expected = Resources.NotFoundException.class)
    public void anUnknownNameIsNotFound() {
        BindingDelegates.instance.idOf("R.id.noSuchView");
    }

    /**
     * The 10 s timeout turns a stream that never returns -1 into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void theLibraryStreamEndsAfterItsZip() throws Exception {
        BlockInputStream in = new EmbeddedData();
        assertEquals('P', in.read());
        assertEquals('K', in.read());
        // Starts at 2 to count the two bytes already read.
        int count = 2;
        while (in.read() != -1) count++;
        assertEquals(in.getDataSize(), count);
        // At end of stream, a bulk read also returns -1 rather than 0.
        assertEquals(-1, in.read(new byte[16]));
    }

    @Test
    public void theLicenceReadsAsNotLicensed() throws Exception {
        assertFalse(LicenseHelper.isLicenseValid());
        // the library's own check runs on the key thread: still no key after it
        Field handler = LicenseHelper.class.getDeclaredField("handler");
        handler.setAccessible(true);
        shadowOf(((Handler) handler.get(null)).getLooper()).idle();
        assertFalse(LicenseHelper.isLicenseValid());
        // The key status is expected to stay 0 after that work.
        assertEquals(0, LicenseHelper.getKeyStatus());
    }
}
