package com.belnorex.bible.king.james;

import android.app.Activity;
import android.content.pm.PackageManager;

/** Looks up what the screens show about themselves. */
public final class AdGate {
    private AdGate() {
    }

    /** The theme resource of the activity, or of the application when the activity has none. */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }
}
