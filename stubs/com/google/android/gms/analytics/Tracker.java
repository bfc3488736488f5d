// Stand-in for Google Analytics' Tracker (not served by any registry): it keeps the tracker's
// fields (screen name, custom dimensions) and sends nothing, so the app's analytics calls run here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new HashMap<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Discards the hit; the real Tracker sends it.
     */
    public void send(Map<String, String> params) {
    }
}
