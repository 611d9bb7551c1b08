package fennevio.apps.undelete.ui.base;

import android.view.WindowManager;

import tiny.lib.misc.app.FragmentHostActivity;
import tiny.lib.misc.embedded.EventBus;

/**
 * Hosts one JobFragment: tells it when the screen goes to the background and comes back, keeps
 * the screen on while its jobs run, and lets it confirm an abort on back.
 */
public class JobActivity extends FragmentHostActivity implements EventBus.EventListener {

    public enum JobState { Background, Active }

    /**
     * volatile so that threads other than the UI thread see the latest value through getState.
     */
    private volatile JobState state = JobState.Active;
    private JobFragment fragment;

    public final JobState getState() {
        return state;
    }

    public void attachFragment(JobFragment fragment) {
        this.fragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "job").commit();
    }

    /** Called on the job's worker thread. */
    public void onJobStarted() {
        // This is called off the UI thread, and window flags are changed only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override public void run() { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        });
    }

    /** Called on the worker thread of the job that finished last. */
    public void onAllJobsFinished() {
        runOnUiThread(new Runnable() {
            @Override public void run() { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        });
    }

    private void setState(JobState state) {
        this.state = state;
        if (fragment != null)
            fragment.onStateChanged(state);
    }

    @Override
    protected void onUserLeaveHint() {
        // The platform calls onUserLeaveHint only when the user chooses to leave (home, recents),
        // so a dialog or an interruption does not mark the jobs as running in the background.
        setState(JobState.Background);
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment hears Active only after a Background, not on every resume.
        if (state != JobState.Active)
            setState(JobState.Active);
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true to let back close the screen and false to consume it, for
        // example while it confirms an abort.
        if (fragment == null || fragment.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onEvent(String event, Object[] data) {
        if ("ADS_RE_ENABLE_EVENT".equals(event))
            supportInvalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Unregisters so that the bus does not keep calling a destroyed activity.
        EventBus.unregisterAll(this);
        super.onDestroy();
    }
}
