package tiny.lib.misc.app;

import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * Gives preference helpers access to strings and preferences.
 */
public interface PreferenceHost {

    public String getString(int res);
    public PreferenceManager getPreferenceManager();
    public Preference findPreference(CharSequence name);

}
