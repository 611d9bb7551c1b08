package tiny.lib.misc.util.callback;

import android.content.res.Configuration;

/**
 * Receives the configuration and memory callbacks that InitApplication forwards.
 */
public interface ConfigListener {
	void onConfigurationChanged(Configuration newConfig);

	/**
	 * level is the platform's trim level. Higher values ask for more memory to be freed.
	 */
	void onTrimMemory(int level);
}
