// Stand-in for the ad service, which is not rebuilt here: it shows no ads and only logs each call.
package com.belnorex.bible.king.james;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        Log.i(TAG, "showBanner " + activity.getLocalClassName() + " " + placement);
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        Log.i(TAG, "loadContentAd " + activity.getLocalClassName());
    }

    public static void refresh() {
        Log.i(TAG, "refresh");
    }

    public static void showInterstitialNextTime() {
        Log.i(TAG, "showInterstitialNextTime");
    }
}
