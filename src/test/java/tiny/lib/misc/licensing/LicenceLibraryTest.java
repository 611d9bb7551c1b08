package tiny.lib.misc.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Handler;
import android.widget.Button;

import fennevio.apps.undelete.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.BaseActivity;
import tiny.lib.misc.app.ViewBindingsKt;
import tiny.lib.misc.app.binding.BindingDelegates;
import tiny.lib.misc.embedded.EmbeddedData;
import tiny.lib.misc.stream.BlockInputStream;

/** The licence library (the stand-in built from stubs/tinymisc), loaded as the app loads it. */
@RunWith(RobolectricTestRunner.class)
public class LicenceLibraryTest {

    @ActivityLayout(layout = "R.layout.wizard_scan_type")
    public static class ScanTypeScreen extends BaseActivity implements BindingDelegates.DelegateHost {
        static final KProperty BUTTON = Reflection.property1(new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(ScanTypeScreen.class), "scanTypeDeep", "getScanTypeDeep()Landroid/widget/Button;"));
        private final ArrayList<BindingDelegates.ViewDelegate<?, ?>> delegates = new ArrayList<BindingDelegates.ViewDelegate<?, ?>>();
        private final ReadOnlyProperty<ScanTypeScreen, Button> scanTypeDeep = ViewBindingsKt.bindView(this, null);

        @Override
        public ArrayList<BindingDelegates.ViewDelegate<?, ?>> getDelegates() {
            return delegates;
        }
    }

    @Test
    public void aScreensLayoutAndViewsComeUpThroughBaseActivity() {
        ScanTypeScreen screen = Robolectric.buildActivity(ScanTypeScreen.class).setup().get();
        Button deep = screen.scanTypeDeep.getValue(screen, ScanTypeScreen.BUTTON);
        assertNotNull(deep);
        assertEquals(R.id.scanTypeDeep, deep.getId());
        assertEquals(screen.getString(R.string.wizardScanTypeDeep), deep.getText().toString());
    }

    @Test
    public void resourceNamesResolveToTheAppsIds() {
        assertEquals(R.layout.activity_html_preview, BindingDelegates.instance.idOf("R.layout.activity_html_preview"));
        assertEquals(R.id.webView, BindingDelegates.instance.idOf("R.id.webView"));
        assertEquals(android.R.id.content, BindingDelegates.instance.idOf("android.R.id.content"));
    }

    @Test(expected = Resources.NotFoundException.class)
    public void anUnknownNameIsNotFound() {
        BindingDelegates.instance.idOf("R.id.noSuchView");
    }

    @Test(timeout = 10000)
    public void theLibraryStreamEndsAfterItsZip() throws Exception {
        BlockInputStream in = new EmbeddedData();
        assertEquals('P', in.read());
        assertEquals('K', in.read());
        int count = 2;
        while (in.read() != -1) count++;
        assertEquals(in.getDataSize(), count);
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
        assertEquals(0, LicenseHelper.getKeyStatus());
    }
}
