/*
 * Resolves attributes of a context's theme and returns plain ints, so callers never handle a
 * missing attribute themselves. Resource ids come from Theme.resolveAttribute. Colours come from a
 * one-entry TypedArray, with a caller-chosen default.
 */
package com.belnorex.bible.king.james;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from the current theme, for the screens' controls. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource (such as a style) that the theme attribute names, or 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their final value; false means the
        // theme lacks the attribute, hence 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The colour that the theme attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        // A default of 0 makes a missing colour look the same as fully transparent black, which is
        // also 0.
        return getColor(context, attr, 0);
    }

    /** The context with the given theme laid over its own. */
    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or defaultColor when the theme has none. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The array holds just the one attribute, so its colour sits at index 0. It is recycled in
        // finally even when getColor throws, because a TypedArray must be handed back after use.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
