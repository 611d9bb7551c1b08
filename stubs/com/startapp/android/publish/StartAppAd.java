package com.startapp.android.publish;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/* Stand-in for the StartApp ad SDK (not served): it shows no ad and reports that none came. */
public class StartAppAd extends Ad {
    public StartAppAd(Context context) {
    }

    /**
     * Loads nothing; the SDK starts fetching an ad here.
     */
    public void loadAd() {
    }

    /** Reports, as the SDK does, on the main thread that no ad came. */
    public void loadAd(final AdEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }

    /** No ad ever comes, so none is ready. */
    public boolean isReady() {
        return false;
    }

    public boolean showAd(AdDisplayListener listener) {
        listener.adNotDisplayed(this);
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onBackPressed() {
    }
}
