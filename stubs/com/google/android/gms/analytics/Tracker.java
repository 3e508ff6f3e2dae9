/*
 * Stand-in for Google Analytics' Tracker (an analytics service, not part of this project): each hit
 * is logged under the tag "Tracker" with its tracking id, the values set on the tracker and the
 * hit's own.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> values = new TreeMap<String, String>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * These three are no-ops here; the real Tracker switches each feature.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void setScreenName(String screenName) {
        if (screenName == null) {
            values.remove("&cd");
        } else {
            values.put("&cd", screenName);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<String, String>(values);
        sent.putAll(hit);
        Log.i("Tracker", trackingId + " " + sent);
    }
}
