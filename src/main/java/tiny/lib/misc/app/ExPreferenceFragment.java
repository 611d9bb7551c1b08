package tiny.lib.misc.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tiny.lib.misc.annotation.ModuleInfo;
import tiny.lib.misc.app.binding.BindingDelegates;

/**
 * Support fragment showing the android.preference screen that its ModuleInfo annotation names
 * ("R.xml.x"). Preferences bound with listening delegates report to the open change and click
 * hooks.
 */
public class ExPreferenceFragment extends Fragment implements PreferenceHost,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    /** Inflates the screen named by the class's ModuleInfo (none: an empty screen). */
    static PreferenceScreen inflateScreen(Object host, PreferenceManager manager, android.content.Context context) {
        // Read from the host's runtime class, so the subclass's annotation is the one that counts.
        ModuleInfo info = host.getClass().getAnnotation(ModuleInfo.class);
        if (info == null)
            return manager.createPreferenceScreen(context);
        // BindingDelegates turns the annotation's name, such as "R.xml.x", into the resource id to
        // inflate.
        return manager.inflateFromResource(context, BindingDelegates.instance.idOf(info.name()), null);
    }

    /** A list bound to the screen, as android.preference.PreferenceFragment shows it. */
    static View bindScreen(PreferenceScreen screen, LayoutInflater inflater) {
        ListView list = new ListView(inflater.getContext());
        // The id the platform's PreferenceFragment gives its list.
        list.setId(android.R.id.list);
        // Fills the list with the screen's preferences through the screen's root adapter.
        screen.bind(list);
        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
        // Built here so it exists before onCreateView binds it. getActivity() is non-null, since
        // onCreate runs after the fragment is attached.
        preferenceScreen = inflateScreen(this, preferenceManager, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return bindScreen(preferenceScreen, inflater);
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
        return preferenceScreen != null ? preferenceScreen.findPreference(name) : null;
    }

    /** Accepts the new value. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference store the value. Override and return false to reject
        // it.
        return true;
    }

    /** Leaves the click to the preference. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // False leaves the click unconsumed, so the preference handles it as usual.
        return false;
    }
}
