/*
 * Opens the HTML preview screen on an empty temporary page and checks that its layout came up. The
 * web view the activity exposes must be the one inflated under its id. The banner found in the
 * content tree must stay hidden and empty once the main looper idles.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.util.AppStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.ads.BannerView;

/** A screen as the app opens it: layout and views by name through the licence library, and its banner. */
@RunWith(RobolectricTestRunner.class)
public class HtmlPreviewScreenTest {

    @Test
    public void layoutViewsAndAnEmptyBannerComeUp() throws Exception {
        File page = File.createTempFile("page", ".html");
        page.deleteOnExit();
        // The page path travels in the extra keyed by AppStorage's file name key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlPreviewActivity.class)
                .putExtra(AppStorage.INSTANCE.getFileNameKey(), page.getPath());
        HtmlPreviewActivity screen = Robolectric.buildActivity(HtmlPreviewActivity.class, intent).setup().get();

        assertNotNull(screen.getWebView());
        assertSame(screen.findViewById(R.id.webView), screen.getWebView());

        BannerView banner = findBanner(screen.findViewById(android.R.id.content));
        assertNotNull(banner);
        // Lets posted work run before the banner is inspected, so any pending visibility change
        // has been applied.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    /**
     * Searches depth-first from view, visiting children in index order, and returns the first
     * BannerView met, or null when the subtree has none.
     */
    private static BannerView findBanner(View view) {
        if (view instanceof BannerView) return (BannerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BannerView found = findBanner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
