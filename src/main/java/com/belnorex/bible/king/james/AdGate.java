/*
 * Reads a screen's theme resource and a display name for share text from Android package data;
 * both static methods keep no state.
 */
package com.belnorex.bible.king.james;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Looks up what the screens show about themselves. */
public final class AdGate {
    private AdGate() {
    }

    /** The theme resource of the activity, or of the application when the activity has none. */
    public static int getThemeId(Activity activity) {
        try {
            // getThemeResource already falls back to the application theme when the activity entry
            // names none, so the catch only handles a component the package manager cannot find.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /**
     * The name that share text falls back to when no track can be described: the screen's title,
     * or the app's name outside a screen. The track index the screens pass (-1 for none) does not
     * change it.
     */
    public static String getTitle(Context context, int trackIndex) {
        if (context instanceof Activity) {
            return ((Activity) context).getTitle().toString();
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
