/*
 * Base for helpers over one private SharedPreferences file named by the subclass. Preferences and
 * resources are fetched lazily on first use. Boolean settings are addressed by string resource
 * ids, and the text of each string is the preference key.
 */
package tiny.lib.misc.embedded;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

public abstract class PreferenceHelper {

	protected Context context;
	private SharedPreferences preferences;
	private Resources resources;

	private static float maxValue = 100;

	protected static String DELIMITER = ";|;";

	protected PreferenceHelper(Context context) {
		// Keeps the application context rather than the one passed in.
		this.context = context.getApplicationContext();
	}

	public abstract String getPreferencesName();

	public final SharedPreferences getPreferences() {
		if(preferences == null) {
			initPreferences();
		}
		return preferences;
	}

	public final Resources getResources() {
		if(resources == null) {
			resources = context.getResources();
		}
		return resources;
	}

	public <T extends PreferenceHelper> T initPreferences() {
		if(preferences == null) {
			preferences = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		}
		return (T) this;
	}

	public final String getString(int id) {
		return context.getString(id);
	}

	public final boolean getBooleanResource(int id) {
		// An id of zero means there is no default resource, which gives false.
		return id != 0 && getResources().getBoolean(id);
	}

	public final boolean getBoolean2(int key, int defResourceId) {
		return getPreferences().getBoolean(getString(key), getBooleanResource(defResourceId));
	}

	public final void putBoolean(int key, boolean value) {
		putBoolean(getPreferences(), key, value);
	}

	public final void putBoolean(SharedPreferences prefs, int key, boolean value) {
		// commit writes synchronously; the key is getString(key), so the id must name a string
		// resource.
		putBooleanTo(prefs.edit(), key, value).commit();
	}

	public final SharedPreferences.Editor putBooleanTo(SharedPreferences.Editor editor, int key, boolean value) {
		return editor.putBoolean(getString(key), value);
	}
}
