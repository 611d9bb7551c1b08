/*
 * Drives TaskKt.runAsync with a background block that passes a UI part to
 * WeakContextTask.runWithContext and waits for its result. runAndReturn pumps the Robolectric main
 * looper while that work is pending, since the UI part runs there. The test checks that the UI
 * part sees the main looper while the activity lives, and that after finish the same call yields
 * null.
 */
package tiny.lib.kt.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Work started with runAsync comes back to the UI thread only while its activity lives. */
@RunWith(RobolectricTestRunner.class)
public class TaskKtTest {

    /** Runs the block in the background, then waits there for its UI part, the UI loop idling. */
    private static Object runAndReturn(Activity activity, final Function1<Activity, Object> uiPart) throws Exception {
        Future<Object> work = TaskKt.runAsync(activity, null, new Function1<WeakContextTask<Activity>, Object>() {
            @Override
            public Object invoke(WeakContextTask<Activity> task) {
                try {
                    // Blocks the background thread for up to 5 s for the UI part. Any checked
                    // exception, a timeout included, is rethrown unchecked so the Future fails
                    // instead.
                    return task.runWithContext(uiPart).get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        long end = System.currentTimeMillis() + 5000;
        // The posted UI part runs only when the test idles the main looper, so the looper is idled
        // every 10 ms for up to 5 s.
        while (!work.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final get has a 1 s timeout and rethrows any background failure as an
        // ExecutionException.
        return work.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void uiPartRunsOnTheMainThreadWhileTheActivityLives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Function1<Activity, Object> title = new Function1<Activity, Object>() {
            @Override
            public Object invoke(Activity a) {
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "other";
            }
        };
        assertEquals("main", runAndReturn(activity, title));

        activity.finish();
        // Once the activity has finished, the same call returns null instead of running the UI
        // part.
        assertNull(runAndReturn(activity, title));
    }
}
