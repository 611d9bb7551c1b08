/*
 * Drives the About wizard through its pages: the about text with its placeholders filled, the app
 * licence reached by the back button, the third-party list reached by next, and one licence opened
 * from that list. Each move waits until the wizard sits on the page and its animation has ended.
 * It then polls the shown text, since pages fill asynchronously.
 */
package fennevio.apps.undelete.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.ui.base.wizard.Wizard;

/** The About screen: the about page, the app licence, the third-party list and one licence from it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * The activity's wizard view, set at the start of the test and read by text and moved.
     */
    private Wizard wizard;

    /**
     * Polls the condition, advancing the main looper 100 ms per round so posted and delayed work
     * runs, and fails once 20 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The page's text: Robolectric's ViewAnimator shadow keeps its own shown index, so TextSwitcher writes each text into child 1. */
    private String text() {
        Wizard.WizardStepBuilder step = wizard.getSteps().get(wizard.getPos());
        return ((TextView) step.getTextView().getChildAt(1)).getText().toString();
    }

    /**
     * A page counts as reached only once its animation is over, so text reads the settled page
     * rather than one still switching.
     */
    private void moved(int page) {
        waitFor(() -> wizard.getPos() == page && !wizard.getContentPresenter().isAnimating());
    }

    @Test
    public void aboutLicenceAndThirdPartyLicences() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        wizard = activity.findViewById(R.id.wizard);
        moved(0);
        // the about page, its placeholders filled
        waitFor(() -> text().contains("Version 1.0 (1)"));
        assertTrue(text().contains("Undelete"));

        // On the first page the back button goes to page 1, which holds the app licence.
        wizard.getBackButton().performClick();
        moved(1);
        waitFor(() -> text().contains("licensed to you by Fennevio"));

        // System back returns from the licence to the about page.
        activity.onBackPressed();
        moved(0);
        wizard.getNextButton().performClick();
        moved(2);
        ListView list = wizard.getSteps().get(2).getCustomView().findViewById(R.id.licenseList);
        waitFor(() -> list.getAdapter() != null);
        int kotlin = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals("Kotlin.txt")) kotlin = i;
        }
        // Every list entry has its own wizard step after the three fixed pages, so the step count
        // minus 3 equals the entry count.
        assertEquals(wizard.getSteps().size() - 3, list.getAdapter().getCount());
        // Clicking entry k opens step k + 3; with Kotlin.txt at entry 4, that is step 7.
        list.performItemClick(null, kotlin, kotlin);
        moved(kotlin + 3);
        waitFor(() -> text().startsWith("Kotlin Standard Library"));
    }
}
