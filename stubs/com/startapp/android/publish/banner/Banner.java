package com.startapp.android.publish.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/* Stand-in for the StartApp ad SDK (not served): it shows no ad and reports that none came. */
public class Banner extends View {
    public Banner(Context context) {
        super(context);
    }

    /** Reports, as the SDK does, on the main thread that no ad came. */
    public void setBannerListener(final BannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(Banner.this);
            }
        });
    }
}
