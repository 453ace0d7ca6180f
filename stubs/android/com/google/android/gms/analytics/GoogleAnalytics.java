package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's client (an outside service that can't be had here):
 * it hands out Trackers that keep what they are told and send nothing.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
