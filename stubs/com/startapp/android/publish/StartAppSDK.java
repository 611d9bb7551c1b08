package com.startapp.android.publish;

import android.app.Activity;

/* Stand-in for the StartApp ad SDK (not served): it shows no ad and reports that none came. */
public class StartAppSDK {
    /**
     * Does nothing; the SDK sets itself up here.
     */
    public static void init(Activity activity, String appId, boolean returnAds) {
    }

    public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
    }
}
