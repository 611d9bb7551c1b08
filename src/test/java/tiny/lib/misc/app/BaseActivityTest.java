/*
 * Exercises annotation-driven base classes. Screen is laid out from the layout named in
 * ActivityLayout, registers in ActivityStack and DialogHelper, and leaves the stack when
 * destroyed. Filters builds its preferences from the XML named in ModuleInfo and binds one
 * checkbox through AppContext.bindPreference, read with a hand-built Kotlin property reference.
 * The second test shows the dialog, reads that checkbox, and fires its change listener to see
 * onPreferenceChange receive the value.
 */
package tiny.lib.misc.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import fennevio.apps.undelete.R;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tiny.lib.dialogs.AppContext;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.annotation.ModuleInfo;

/** A screen on BaseActivity gets its ActivityLayout and is tracked while it lives. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @ActivityLayout(layout = "R.layout.activity_html_preview")
    public static class Screen extends FragmentHostActivity {
    }

    @ModuleInfo(name = "R.xml.filters_preferences")
    public static class Filters extends ExPreferenceDialogFragment {
        /**
         * Builds the KProperty a Kotlin delegate would receive, naming prefHideNotDeletedFiles and
         * its getter signature. findPreference below checks that the delegate returns the
         * preference with that key.
         */
        static final KProperty<?> HIDE = Reflection.property1(new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(Filters.class), "prefHideNotDeletedFiles",
                "getPrefHideNotDeletedFiles()Landroid/preference/CheckBoxPreference;"));
        final ReadOnlyProperty<Filters, CheckBoxPreference> hide = AppContext.instance.bindPreference(null, true, false);
        /**
         * Last value passed to onPreferenceChange; null until a change is reported.
         */
        Object changedTo;

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true accepts the new value.
            changedTo = newValue;
            return true;
        }
    }

    @Test
    public void screenIsLaidOutAndTrackedWhileAlive() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        assertNotNull(screen.findViewById(R.id.webView));
        // While alive, the screen is both the top of ActivityStack and DialogHelper's current
        // activity.
        assertSame(screen, ActivityStack.getTopActivity());
        assertSame(screen, DialogHelper.getCurrentActivity());

        // Taking the lifecycle down to destroy removes the screen, leaving no top activity.
        controller.pause().stop().destroy();
        assertNull(ActivityStack.getTopActivity());
    }

    @Test
    public void preferenceDialogShowsItsScreenAndReportsChanges() {
        FragmentActivity activity = Robolectric.buildActivity(Screen.class).setup().get();
        Filters filters = new Filters();
        filters.show(activity.getSupportFragmentManager(), "filters");
        // Runs the show transaction now, so the preference screen exists before the delegate is
        // read.
        activity.getSupportFragmentManager().executePendingTransactions();

        CheckBoxPreference hide = filters.hide.getValue(filters, Filters.HIDE);
        assertSame(hide, filters.findPreference("prefHideNotDeletedFiles"));
        assertFalse(hide.isChecked());
        // Calls the listener directly instead of clicking. changedTo turning TRUE shows the
        // fragment's onPreferenceChange is that listener.
        hide.getOnPreferenceChangeListener().onPreferenceChange(hide, Boolean.TRUE);
        assertTrue((Boolean) filters.changedTo);
        assertNotNull(filters.getView());
    }
}
