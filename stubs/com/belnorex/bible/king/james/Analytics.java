// Stand-in for the analytics service, which is not rebuilt here: it sends nothing and only logs each event.
package com.belnorex.bible.king.james;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + label);
    }
}
