/*
 * Sets up the library once per process and forwards app-level callbacks to registered listeners.
 * The static init step starts TinyLog and InstanceFactory, then calls onInit on the application;
 * onCreate runs init before super.onCreate and onAfterCreate after it. Subclasses that override
 * onInit or onAfterCreate must call super, or the static flags stay false and startup throws.
 * Listeners are kept in a set built over a WeakHashMap and receive configuration and trim-memory
 * events.
 */
package tiny.lib.misc;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Set;
import java.util.WeakHashMap;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.util.callback.ConfigListener;
import tiny.lib.misc.util.collection.SetFactory;

public class InitApplication extends Application {

	private static boolean initialized;
	private static boolean onInitCalled;	
	private static boolean afterCreateCalled;
	private Set<ConfigListener> listeners = SetFactory.newSet(new WeakHashMap<>());

	public void registerConfigListener(ConfigListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void unregisterConfigListener(ConfigListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Initializes the context and some basic stuff required for TinyLib (singletons). You don't have 
	 * to call this in your application if you extending ExApp and call super.onCreate()...
	 */
	public static void init(Context context) {
		if (!initialized) {
			// The flag is set before the setup steps, so a later call never retries them, even if
			// one of them threw.
			initialized = true;
			Context ctx = context.getApplicationContext();
			TinyLog.initialize(ctx, null);
			InstanceFactory.initContext(ctx);
			InstanceFactory.initUiHandler();

			// onInit only runs when the application context is this class, not for a plain
			// Application.
			if (ctx instanceof InitApplication) {
				((InitApplication) ctx).onInit();
				if (!onInitCalled) {
					throw new RuntimeException("You miss to call ExApp.onInit()");
				}
			}
		}
	}
	
	protected void onInit() {
		onInitCalled = true;
	}
	
	protected void onAfterCreate() {
		afterCreateCalled = true;
	}

	@Override
	public void onCreate() {
		// init comes first so logging and the factory are ready for super.onCreate; it does
		// nothing if init was already called.
		init(this);
		super.onCreate();
		onAfterCreate();
		if (!afterCreateCalled) {
			throw new RuntimeException("You miss to call ExApp.onAfterCreate()");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (ConfigListener listener : listeners) {
			if (listener != null) {
				listener.onConfigurationChanged(newConfig);
			}
		}
	}

	// For API < 14
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// onTrimMemory is only delivered from API 14, so older platforms get onLowMemory forwarded
		// as TRIM_MEMORY_COMPLETE.
		if (Build.VERSION.SDK_INT < 14) {
			for (ConfigListener listener : listeners) {
				if (listener != null) {
					listener.onTrimMemory(TRIM_MEMORY_COMPLETE);
				}
			}
		}
	}

	// For API >= 14
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		for (ConfigListener listener : listeners) {
			if (listener != null) {
				listener.onTrimMemory(level);
			}
		}
	}
}
