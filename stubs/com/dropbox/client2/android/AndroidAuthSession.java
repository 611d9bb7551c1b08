/*
 * Stand-in for the Dropbox v1 SDK's Android sign-in, com.dropbox.client2.android.AndroidAuthSession,
 * which is not served. Sign-in succeeds at once (no browser, no Dropbox app). When the system
 * property "dropbox.replacement.url" names a server (for instance http://127.0.0.1:8080, the
 * replacements.DropboxReplacement of this project), every request of the SDK goes there instead of
 * the Dropbox servers; the request paths stay the SDK's own.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

public class AndroidAuthSession extends AbstractSession {
    private boolean authenticated;
    private boolean routed;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    public void startAuthentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    /**
     * Returns the fixed uid "local" and sets a fixed token pair; the SDK returns the signed-in
     * user's uid.
     */
    public String finishAuthentication() throws IllegalStateException {
        if (!authenticated)
            throw new IllegalStateException();
        setAccessTokenPair(new AccessTokenPair("local", "local"));
        return "local";
    }

    @Override
    public synchronized HttpClient getHttpClient() {
        HttpClient client = super.getHttpClient();
        String url = System.getProperty("dropbox.replacement.url");
        if (!routed && url != null && client instanceof AbstractHttpClient) {
            final URI uri = URI.create(url);
            ((AbstractHttpClient) client).setRoutePlanner(new HttpRoutePlanner() {
                @Override
                public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
                    return new HttpRoute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
                }
            });
            routed = true;
        }
        return client;
    }
}
