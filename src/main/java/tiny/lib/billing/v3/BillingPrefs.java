package tiny.lib.billing.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;
import tiny.lib.misc.embedded.Base64;

class BillingPrefs
{
	private static final String TAG = "Billing";
	private final SharedPreferences prefs;
	/**
	 * Shared by all instances and never reassigned once filled; a failed lookup leaves it null, so
	 * the next xorString call tries again.
	 */
	private static Signature[] mySignatures = null; //cached signatures
	protected AESObfuscator obfuscator;
	private Context context;

	public BillingPrefs(Context context)
	{
		this.context = context;
		prefs = getContext().getSharedPreferences(getPreferencesFileName(), Context.MODE_PRIVATE);
	}


	private static String getDeviceId()
	{
		return Settings.Secure.getString(InstanceFactory.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	protected synchronized AESObfuscator createObfuscator(Context context, byte[] salt, SharedPreferences prefs, String installationKey)
	{
		String uniqueId = Installation.id(prefs, installationKey);
		uniqueId += getDeviceId();
		uniqueId += context.getPackageName();

		return new AESObfuscator(salt, xorString(uniqueId));
	}

	/**
	 * for example your activity (or application) context
	 */
	public Context getContext()
	{
		return context;
	}


	private String getPreferencesFileName()
	{
		return "b.v3.data";
	}
	protected String getPreferencesBaseKey()
	{
		return context.getPackageName() + ".b.v3.preferences";
	}

	protected SharedPreferences getPreferences()
	{
		return prefs;
	}

	protected boolean saveString(String key, String value)
	{
		boolean result = false;
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			String obfuscatedValue = obfuscator.obfuscate(value);
			prefsEditor.putString(key, obfuscatedValue);
			// commit() writes synchronously, but its result is ignored, so true only means
			// preferences existed.
			prefsEditor.commit();
			result = true;
		}
		return result;
	}

	protected String loadString(String key, String defaultValue)
	{
		String result = defaultValue;
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			String obfuscatedValue = prefs.getString(key, null);
			if (obfuscatedValue != null)
			{
				try
				{
					result = obfuscator.unobfuscate(obfuscatedValue);
				}
				catch (Exception e)
				{
					TinyLog.warnWithArgThrowable(TAG, "loadString()", e);
				}
			}
		}
		return result;
	}

	protected boolean saveBoolean(String key, Boolean value)
	{
		boolean result = false;
		SharedPreferences prefs = getPreferences();
		// A null Boolean is not stored, and the method returns false.
		if (prefs != null && value != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			String obfuscatedValue = obfuscator.obfuscate(Boolean.toString(value));
			prefsEditor.putString(key, obfuscatedValue);
			prefsEditor.commit();
			result = true;
		}
		return result;
	}

	protected boolean loadBoolean(String key, boolean defaultValue)
	{
		boolean result = defaultValue;
		SharedPreferences prefs = getPreferences();
		if (null != prefs)
		{
			String obfuscatedValue = prefs.getString(key, null);
			if (obfuscatedValue != null)
			{
				try
				{
					// parseBoolean turns any text other than "true", ignoring case, into false.
					result = Boolean.parseBoolean(obfuscator.unobfuscate(obfuscatedValue));
				}
				catch (Exception e)
				{
					TinyLog.warnWithArgThrowable(TAG, "loadBoolean()", e);
				}
			}
		}
		return result;
	}

	private synchronized String xorString(String key)
	{
		if (key == null)
			key = "";

		if (mySignatures == null)
		{
			try
			{
				PackageInfo pInfo = InstanceFactory.getPackageManager().getPackageInfo(InstanceFactory.getPackageName(), PackageManager.GET_SIGNATURES);
				mySignatures = pInfo.signatures;
			}
			catch (Exception ignore)
			{
			}
		}

		// Without signatures the key is returned unmixed and not Base64-encoded.
		if (mySignatures == null || mySignatures.length < 1)
		{
			return key;
		}
		else
		{
			int sigloc = 0;
			// An empty key makes buffer[0] throw; that and any encoding error are caught, and the
			// plain key is returned.
			try
			{
				byte[] buffer = key.getBytes("UTF8");

				// XORs every byte of every signature, in order, onto the key bytes, wrapping the
				// position modulo the key length; a 3-byte key and a 5-byte signature hit
				// positions 0,1,2,0,1.
				for (Signature sig : mySignatures)
				{
					byte[] buffsig = sig.toByteArray();
					for (byte aBuffsig : buffsig)
					{
						buffer[sigloc] ^= aBuffsig;
						sigloc++;
						sigloc %= buffer.length;
					}
				}

				// Base64 turns the mixed bytes, which may not be valid UTF-8, back into a string.
				return Base64.encodeToString(buffer, false);
			}
			catch (Exception ignore)
			{
			}
		}
		return key;
	}

}
