package com.startapp.android.publish.banner;

import android.view.View;

/* Stand-in for the StartApp ad SDK (not served): it shows no ad and reports that none came. */
public interface BannerListener {
    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
