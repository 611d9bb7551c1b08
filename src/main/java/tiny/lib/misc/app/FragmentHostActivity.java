/*
 * Activity that owns a list of binding view delegates, exposes it through DelegateHost and resets
 * each delegate before the base onCreate runs.
 */
package tiny.lib.misc.app;

import android.os.Bundle;

import java.util.ArrayList;

import tiny.lib.misc.app.binding.BindingDelegates;

public class FragmentHostActivity extends BaseActivity implements BindingDelegates.DelegateHost {

    private final ArrayList<BindingDelegates.ViewDelegate<?, ?>> fragments = new ArrayList<>();

    @Override
    public ArrayList<BindingDelegates.ViewDelegate<?, ?>> getDelegates() {
        // Returns the live list, so callers add delegates to it directly.
        return fragments;
    }

    /** Resets all delegates before the activity is created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (BindingDelegates.ViewDelegate<?, ?> accessor : getDelegates())
            accessor.reset();
        super.onCreate(savedInstanceState);
    }
}
