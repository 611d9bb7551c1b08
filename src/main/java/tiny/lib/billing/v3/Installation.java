package tiny.lib.billing.v3;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this installation, made on first use and kept in the given preferences under
 * the given key, so it lasts until the app's data is cleared.
 */
public final class Installation
{
	private Installation()
	{
	}

	/**
	 * Synchronized so two first calls cannot each create and store a different id.
	 */
	public static synchronized String id(SharedPreferences prefs, String key)
	{
		String id = prefs.getString(key, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			// commit writes before returning, so the id is stored before any caller gets it.
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
