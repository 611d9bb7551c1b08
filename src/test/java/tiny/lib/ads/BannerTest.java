/*
 * Resolves the app's AdInjector from the Kodein registry and asks it for banners on a plain
 * activity whose content is one TextView. The first test checks that the banner is placed after
 * the content inside a wrapper, holds one child at first, and ends GONE with no children once the
 * main looper idles. The second checks that a second request returns the same banner and that the
 * banner then sits first in its parent.
 */
package tiny.lib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.di.KodeinHolder;
import app.di.core.TypeReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A banner as a screen asks for it, through the app's AdInjector and its StartApp provider. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void aBannerRequestShowsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView content = new TextView(activity);
        activity.setContentView(content);
        // The anonymous TypeReference subclass keeps the generic type, which resolve uses to look
        // up the AdInjector binding.
        AdInjector injector = KodeinHolder.getRegistry().resolve(new TypeReference<AdInjector>() {}.getType());

        BannerView banner = injector.showBanner(activity, AdInjector.VerticalPosition.Bottom);
        assertNotNull(banner);
        // showBanner wraps the content view: the original content sits at index 0 and the banner
        // at index 1.
        ViewGroup wrapper = (ViewGroup) banner.getParent();
        assertSame(content, wrapper.getChildAt(0));
        assertSame(banner, wrapper.getChildAt(1));
        assertEquals(1, banner.getChildCount()); // StartApp's banner, asked for an ad

        // Idling the main looper runs the work the request posted. After that, the banner is
        // expected to be GONE and empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, banner.getChildCount());
    }

    @Test
    public void aSecondRequestReusesTheBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new TextView(activity));
        AdInjector injector = KodeinHolder.getRegistry().resolve(new TypeReference<AdInjector>() {}.getType());

        BannerView banner = injector.showBanner(activity, AdInjector.VerticalPosition.Bottom);
        // A second request returns the same view even with Top instead of Bottom.
        assertSame(banner, injector.showBanner(activity, AdInjector.VerticalPosition.Top));
        // The banner now comes before the content, so the Top request moved it within the same
        // parent.
        assertSame(banner, ((ViewGroup) banner.getParent()).getChildAt(0));
    }
}
