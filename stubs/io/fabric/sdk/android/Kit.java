// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK, not served): a kit that
// Fabric.with keeps; it reports nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    private Context context;

    void attach(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract String getIdentifier();

    public abstract String getVersion();
}
