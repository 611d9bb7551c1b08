package com.startapp.android.publish;

/* Stand-in for the StartApp ad SDK (not served): it shows no ad and reports that none came. */
public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
