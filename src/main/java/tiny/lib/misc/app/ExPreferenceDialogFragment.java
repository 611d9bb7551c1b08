/*
 * Shows a preference screen inside a support dialog fragment, built by the same helpers as
 * ExPreferenceFragment. onCreate makes a private PreferenceManager and inflates the screen that
 * the class's ModuleInfo annotation names, or an empty one when it has none. onCreateView then
 * binds that screen to a fresh ListView with id android.R.id.list. The screen must exist before
 * the view is made, and the fragment lifecycle ensures this by calling onCreate first.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tiny.lib.misc.annotation.ModuleInfo;
import tiny.lib.misc.app.binding.BindingDelegates;

/**
 * Support dialog fragment showing the android.preference screen that its ModuleInfo annotation names
 * ("R.xml.x"). Preferences bound with listening delegates report to the open change and click
 * hooks.
 */
public class ExPreferenceDialogFragment extends DialogFragment implements PreferenceHost,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
        // The manager must exist first, since the screen is inflated or created through it.
        preferenceScreen = ExPreferenceFragment.inflateScreen(this, preferenceManager, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return ExPreferenceFragment.bindScreen(preferenceScreen, inflater);
    }

    @Override
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    @Override
    public Preference findPreference(CharSequence name) {
        // Before onCreate the screen is still null, so a lookup then gives null instead of
        // throwing.
        return preferenceScreen != null ? preferenceScreen.findPreference(name) : null;
    }

    /** Accepts the new value. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    /** Leaves the click to the preference. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
