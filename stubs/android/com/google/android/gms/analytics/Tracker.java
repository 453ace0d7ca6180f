package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics service's tracker: it keeps the screen name and sends nothing.
 */
public class Tracker {
    final String trackingId;
    String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
