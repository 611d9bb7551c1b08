/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, which needs the
 * Play services app: sign-in succeeds, every account gets a local token that the Drive replacement
 * (replacements.DriveReplacement) accepts.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException {
        return "local-token-" + accountName;
    }

    /**
     * Does nothing here; Play services drops the token from its cache.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
