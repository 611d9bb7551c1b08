// Stand-in for com.crashlytics.android.Crashlytics (Crashlytics kit of Fabric, not served): a kit
// that Fabric keeps; it reports nothing anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }
}
