/*
 * Static registry that maps types to implementation classes and keeps one cached instance per
 * concrete class. bind and bindInstance fill the class map and clear stale cache entries. create
 * resolves a type one level through that map, returns a cached instance if present, and otherwise
 * builds one by reflection and caches it. The class also holds the application context, a layout
 * inflater and a main-looper Handler; the post methods need initUiHandler to have run first, which
 * InitApplication.init does.
 */
package tiny.lib.misc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.context.AppContext;

/**
 * Static factory for creating and resolving implementations. Implementation
 * classes and instances can be registered with the bind methods.
 */
public final class InstanceFactory extends AppContext {

	/**
	 * Guards both maps; reflection in create runs outside it.
	 */
	private static final Object lock = new Object();
	private static LayoutInflater inflater;
	private static Handler uiHandler;
	private static Looper uiLooper;

	private static HashMap<Class<?>, Class<?>> implClasses = new HashMap<Class<?>, Class<?>>();
	private static HashMap<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	private static Thread uiThread;

	public static void initContext(Context ctx) {
		// Sets the context field inherited from AppContext, which get later passes to create.
		context = ctx.getApplicationContext();
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static void initUiHandler() {
		// Repeated calls keep the first handler; until then uiThread is null and isUiThread
		// returns false.
		if (uiHandler == null) {
			uiThread = Looper.getMainLooper().getThread();
			TinyLog.infoFormatted("ExFactory.createUiHandler(threadId=%s)", uiThread.getId());
			uiHandler = new Handler(Looper.getMainLooper());
			uiLooper = Looper.getMainLooper();
		}
	}
	
	public static Thread getUiThread() {
		return uiThread;
	}
	
	public static boolean isUiThread() {
		return Thread.currentThread() == uiThread;
	}

	/**
	 * Posts a runnable to the UI thread.
	 */
	public static void post(Runnable runnable) {
		TinyLog.checkCondition(uiHandler != null, "ExFactory does not initialized");
		uiHandler.post(runnable);
	}
	
	/**
	 * Returns the UI looper.
	 */
	public static Looper getUiLooper() {
		return uiLooper;
	}
	
	/**
	 * Returns the UI handler.
	 */
	public static Handler getUiHandler() {
		return uiHandler;
	}

	/**
	 * Posts a runnable to the UI thread after the given delay.
	 */
	public static void postDelayed(Runnable runnable, long delay) {
		TinyLog.checkCondition(uiHandler != null, "ExFactory does not initialized");
		uiHandler.postDelayed(runnable, delay);
	}
	
	/**
	 * Removes the runnable from the handler queue.
	 */
	public static void removeCallbacks(Runnable runnable) {
		TinyLog.checkCondition(uiHandler != null, "ExFactory does not initialized");
		uiHandler.removeCallbacks(runnable);
	}

	/**
	 * Resolves only one level: after bind(A, B) and bind(B, C), resolveImpl(A) returns B, not C.
	 */
	public static <T> Class<T> resolveImpl(Class<T> cls) {
		synchronized (lock) {
			@SuppressWarnings("unchecked")
			Class<T> targetClass = (Class<T>) implClasses.get(cls);
			return targetClass != null ? targetClass : cls;
		}
	}

	public static <T> T get(Class<T> cls) {
		return create(cls, context);
	}

	@SuppressWarnings("unchecked")
	public static <T> T create(Class<T> cls, Context ctx) {
		T instance;
		synchronized (lock) {
			Class<T> targetClass = (Class<T>) implClasses.get(cls);
			if (targetClass != null) {
				cls = targetClass;
			}
			instance = (T) instances.get(cls);
		}
		// Three ways are tried in order: a (Context) constructor, a static createInstance(Context)
		// declared on the class itself, then a no-arg constructor. Exceptions are swallowed, so a
		// throwing constructor or a null from createInstance falls through to the next way.
		if (instance == null) {
			// try constructor with context
			try {
				Constructor<T> constructor = cls.getDeclaredConstructor(Context.class);
				constructor.setAccessible(true);
				instance = constructor.newInstance(ctx);
			} catch (Exception e) {
				// ignore
			}

			// try static method 'createInstance'
			if (instance == null) {
				try {
					Method method = cls.getDeclaredMethod("createInstance", Context.class);
					method.setAccessible(true);
					instance = (T) method.invoke(null, ctx);
				} catch (Exception e) {
					// ignore
				}
			}

			// try default constructor
			if (instance == null) {
				try {
					Constructor<T> ctor = cls.getDeclaredConstructor();
					ctor.setAccessible(true);
					instance = (T) ctor.newInstance();
				} catch (Exception e) {
					// ignore
				}
			}

			// if no method found, we cannot create an instance
			if (instance == null) {
				// An Error, not an Exception, so ordinary catch (Exception) blocks in callers do
				// not catch it.
				throw new InstantiationError("Instantiation of " + cls.getName() + " failed");
			}

			// cache instance unless another thread stored one first
			synchronized (lock) {
				@SuppressWarnings("unchecked")
				T cachedInstance = (T) instances.get(cls);
				if (cachedInstance != null) {
					instance = cachedInstance;
				} else {
					instances.put(cls, instance);
				}
			}
		}
		return instance;
	}

	/**
	 * Clears the cached instance of the old implementation and of cls, so the next create builds
	 * impl afresh. An instance already cached under impl itself is kept and returned.
	 */
	public static <T> void bind(Class<T> cls, Class<? extends T> impl) {
		synchronized (lock) {
			if (implClasses.containsKey(cls)) {
				Class<?> prevImpl = implClasses.get(cls);
				implClasses.remove(cls);
				instances.remove(prevImpl);
			}
			instances.remove(cls);
			implClasses.put(cls, impl);
		}
	}

	/**
	 * cls is mapped to the instance's runtime class and the instance is cached there, so both
	 * create(cls) and create(instance.getClass()) return it.
	 */
	public static <T> void bindInstance(Class<T> cls, T instance) {
		synchronized (lock) {
			if (implClasses.containsKey(cls)) {
				Class<?> prevImpl = implClasses.get(cls);
				implClasses.remove(cls);
				instances.remove(prevImpl);
			}
			instances.remove(cls);
			implClasses.put(cls, instance.getClass());
			instances.put(instance.getClass(), instance);
		}
	}
}
