package com.startapp.android.publish;

/* Stand-in for the StartApp ad SDK (not served): it shows no ad and reports that none came. */
public interface AdDisplayListener {
    void adHidden(Ad ad);

    void adDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
