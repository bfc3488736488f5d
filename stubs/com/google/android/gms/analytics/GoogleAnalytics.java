// Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics is not served by any
// registry): keeps the opt-out flag and hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    /**
     * Ignores configResId; the real method loads tracker settings from that resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
