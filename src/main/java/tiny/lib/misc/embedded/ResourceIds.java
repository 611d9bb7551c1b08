/*
 * Resolves names such as "android.R.id.title" to their integer ids by reflection on nested R
 * classes. findResourceField splits the name into class and field, loading the class through a
 * per-prefix cache. getResourceIdOrDefault reads the static int and caches it by full name. Only
 * successful lookups are cached, so a missing name is looked up again on each call. With debugMode
 * off, an unknown prefix or missing field yields the default, but a missing class or a name
 * without a class part still throws.
 */
package tiny.lib.misc.embedded;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Helper for getting resource IDs from fully qualified resource names.
 */
public class ResourceIds {

	private static boolean debugMode = false;
	private static final HashMap<String, Class<?>> internalClassCache = new HashMap<>();
	private static final HashMap<String, Class<?>> androidClassCache = new HashMap<>();
	private static final HashMap<String, Object> valueCache = new HashMap<>();

	private static Class<?> classForName(String prefix, String className) {
		String fullClassName = prefix + className;
		Class<?> clazz;
		try {
			clazz = Class.forName(fullClassName);
		} catch (Exception ex) {
			throw new RuntimeException("Can't find class '" + fullClassName + "'");
		}
		return clazz;
	}

	private static Class<?> getCachedClass(HashMap<String, Class<?>> cache, String className, String prefix) {
		Class<?> clazz = cache.get(className);
		if(clazz == null) {
			clazz = classForName(prefix, className);
			cache.put(className, clazz);
		}
		return clazz;
	}

	private static Field findResourceField(String fqResourceName) {
		Class<?> clazz;
		String fullClassName;
		String resourceName;
		String classPrefix;
		HashMap<String, Class<?>> classCache;
		// Separate caches per prefix keep the same short class name, such as "id", apart for the
		// two R classes.
		if(fqResourceName.startsWith("com.android.internal.R.")) {
			resourceName = fqResourceName.substring("com.android.internal.R.".length());
			classPrefix = "com.android.internal.R$";
			classCache = internalClassCache;
		} else if(fqResourceName.startsWith("android.R.")) {
			resourceName = fqResourceName.substring("android.R.".length());
			classPrefix = "android.R$";
			classCache = androidClassCache;
		} else {
			if(debugMode) {
				throw new RuntimeException("Unknown prefix of resource '" + fqResourceName + "'");
			}
			return null;
		}
		// The first dot splits class from field. For example, "android.R.id.title" leaves
		// "id.title", so index 2 gives class "android.R$id" and field "title"; an index below 1
		// means there is no class part.
		int lastDot = resourceName.indexOf('.');
		if(lastDot < 1) {
			throw new RuntimeException("Not a valid fq resource name " + fqResourceName);
		}
		fullClassName = resourceName.substring(0, lastDot);
		clazz = getCachedClass(classCache, fullClassName, classPrefix);
		Field field = null;
		try {
			field = clazz.getDeclaredField(resourceName.substring(lastDot + 1));
			field.setAccessible(true);
		} catch(Exception ex) {
			if(debugMode) {
				throw new RuntimeException("Can't find resource " + fqResourceName, ex);
			}
		}
		return field;
	}

	public static int getResourceId(String fqResourceName) {
		return getResourceIdOrDefault(fqResourceName, 0);
	}

	public static int getResourceIdOrDefault(String fqResourceName, int defValue) {
		if(fqResourceName == null) {
			throw new NullPointerException("fqResName is null");
		}
		Integer value = (Integer) valueCache.get(fqResourceName);
		if(value == null) {
			Field field = findResourceField(fqResourceName);
			if(field == null) {
				if(debugMode) {
					throw new RuntimeException("Can't find field for " + fqResourceName);
				}
			} else {
				try {
					// A null target reads the static field.
					value = field.getInt(null);
					valueCache.put(fqResourceName, value);
				} catch(Exception ex) {
					throw new RuntimeException("Can't get resource value "+fqResourceName, ex);
				}
			}
		}
		return value!=null ? value : defValue;
	}

}
