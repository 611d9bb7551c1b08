/* Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (Play services is on no machine here). */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException() {
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
