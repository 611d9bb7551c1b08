/*
 * Looks up Android resources by name at runtime and falls back to caller-supplied defaults when a
 * name resolves to id 0. The id helpers return 0 for a null context. getResourceId turns dotted
 * "R.type.name" strings, optionally prefixed with a package, into ids. getCachedString keeps the
 * first result for each key in a static map.
 */
package tiny.lib.misc.embedded;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;

import tiny.lib.misc.InstanceFactory;

public class ResourceUtils {
    private static HashMap<String, String> stringCache = new HashMap<String, String>();
    private static HashMap<String, String> idCache = new HashMap<String, String>();

    public static int dpToPx(int dp) {
        float scale = InstanceFactory.getResources().getDisplayMetrics().density;
        // Multiplies by the display density and rounds half up: with density 1.5, 3dp gives 4.5,
        // which becomes 5 px.
        return Math.round(scale * dp);
    }

    public static int getIdentifier(Resources res, String packageName, String type, String name) {
        if (res == null) {
            return 0;
        }
        // Resources.getIdentifier returns 0 when no resource matches, and callers below treat 0 as
        // "use the default".
        return res.getIdentifier(name, type, packageName);
    }

    public static int getIdentifierFor(Context context, String type, String name) {
        if (context == null) {
            return 0;
        }
        return getIdentifier(context.getResources(), context.getPackageName(), type, name);
    }

    public static String getStringOr(Context context, String key, String fromString) {
        int sId = getIdentifierFor(context, "string", key);
        String result = fromString;
        if (sId != 0) {
            try {
                // An id can exist yet fail at lookup time, so the catch restores the default.
                result = context.getString(sId);
            } catch (Resources.NotFoundException e) {
                result = fromString;
            }
        }
        return result;
    }

    /**
     * The resource text is used as a format string. The fallback formats fromString with the same
     * args, so fromString must itself be a valid format string.
     */
    public static String getStringFormat(Context context, String key, String fromString, Object... args) {
        int sId = getIdentifierFor(context, "string", key);
        String result = fromString;
        if (sId != 0) {
            try {
                result = context.getString(sId, args);
            } catch (Resources.NotFoundException e) {
                result = String.format(fromString, args);
            }
        } else {
            result = String.format(fromString, args);
        }
        return result;
    }

    public static int getResourceId(Context context, String resIdStr) {
        int resId = 0;
        try {
            // "R.string.app_name" takes the context's package. "com.example.R.drawable.icon" has 5
            // parts, so offset is 2, giving package "com.example", type "drawable" and name
            // "icon". With fewer than three parts and no leading "R", offset goes negative,
            // copyOfRange throws, and the result stays 0.
            String[] splits = resIdStr.split("\\.");
            if (splits != null && splits.length > 0) {
                int offset = 0;
                String packageName;
                if (!splits[0].equals("R")) {
                    offset = splits.length - 3;
                    packageName = TextUtils.join(".", Arrays.copyOfRange(splits, 0, offset));
                } else {
                    packageName = context.getPackageName();
                }
                String resType = splits[offset + 1];
                String resName = splits[offset + 2];
                resId = context.getResources().getIdentifier(resName, resType, packageName);
            }
        } catch (Exception ignored) {}
        return resId;
    }

    public static int getIntegerOr(Context context, String fieldName, int defaultValue) {
        int result = defaultValue;
        int fieldId = getIdentifierFor(context, "integer", fieldName);
        if (fieldId != 0) {
            // Unlike getStringOr, a NotFoundException from getInteger is not caught here.
            result = context.getResources().getInteger(fieldId);
        }
        return result;
    }

    /**
     * Cached by key alone, so a later call with a different context or default still gets the
     * first stored value.
     */
    public static String getCachedString(Context context, String key, String fromString) {
        if (!stringCache.containsKey(key)) {
            stringCache.put(key, getStringOr(context, key, fromString));
        }
        return stringCache.get(key);
    }
}
