/*
 * Null-tolerant string helpers: the emptiness checks count null as empty. parseIntOr returns the
 * default instead of throwing.
 */
package tiny.lib.misc.embedded;

import java.util.regex.Pattern;

public final class StringUtils {
    public final static CharSequence EMPTY = "";

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return cs != null && cs.length() > 0;
    }

    public static int parseIntOr(String str, int defaultValue) {
        int i = defaultValue;
        try {
            // Integer.parseInt rejects null, surrounding spaces and out-of-range numbers, so " 7"
            // and "3000000000" both give defaultValue.
            return Integer.parseInt(str);
        } catch (Exception e) {
            return i;
        }
    }

    private static final Pattern PRO_PATTERN = Pattern.compile("<pro>(.*?)</pro>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern LITE_PATTERN = Pattern.compile("<lite>(.*?)</lite>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
}
