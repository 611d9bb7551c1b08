package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import tiny.lib.misc.app.binding.ViewInjector;

/**
 * Base of every screen: tracked by ActivityStack under an instance id that survives recreation,
 * made the dialogs' current activity while in front, and given the layout its ActivityLayout
 * annotation names.
 */
public class BaseActivity extends AppCompatActivity implements ActivityInstanceIdProvider {

    private static final String KEY_INSTANCE_ID = "tiny.lib.misc.app.BaseActivity.instanceId";

    private int instanceId;

    @Override
    public int getActivityInstanceId() {
        return instanceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity keeps its id, so ActivityStack swaps it into the old record.
        instanceId = savedInstanceState != null ? savedInstanceState.getInt(KEY_INSTANCE_ID, 0) : 0;
        // 0 means no id was saved, on a first start, so a fresh one comes from ViewInjector.
        if (instanceId == 0)
            instanceId = ViewInjector.nextId();
        super.onCreate(savedInstanceState);
        // Pushed after the id is settled, so ActivityStack sees this activity's final id.
        ActivityStack.push(this);
        DialogHelper.setCurrentActivity(this);
        ViewInjector.applyContentLayout(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so dialogs go back to this activity after another was in front.
        DialogHelper.setCurrentActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_INSTANCE_ID, instanceId);
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        // Cleared only if still this activity, so a newer one set meanwhile is kept.
        if (DialogHelper.getCurrentActivity() == this)
            DialogHelper.setCurrentActivity(null);
        super.onDestroy();
    }
}
