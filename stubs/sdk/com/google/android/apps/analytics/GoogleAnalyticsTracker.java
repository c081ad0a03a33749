/*
 * Stand-in for the Google Analytics SDK (not available here): the calls the app makes, each
 * logged, nothing sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "AnalyticsStandIn";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The context is unused and nothing is dispatched, unlike the SDK, which dispatches stored
     * hits every dispatchPeriod seconds.
     */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "startNewSession " + accountId + " " + dispatchPeriod);
    }

    public void trackPageView(String page) {
        Log.i(TAG, "trackPageView " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "trackEvent " + category + "/" + action + "/" + label + "/" + value);
    }

    public void stopSession() {
        Log.i(TAG, "stopSession");
    }
}
